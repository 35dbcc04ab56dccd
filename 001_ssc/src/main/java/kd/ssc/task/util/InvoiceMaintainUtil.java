/*
 * Loads invoice-maintenance records (id, bill id, image number) one at a time or in bulk. It
 * copies each record's bill id and image number into a new image-recognition queue record, and the
 * whole batch is saved in one call.
 */
package kd.ssc.task.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票维护：查询发票维护记录，把发票的影像放入影像识别队列
 */
public class InvoiceMaintainUtil {

    private static final String INVOICE_MAINTAIN = "task_invoicemaintain";

    private static final String IMAGE_QUEUE = "task_imagequeue";

    private static final String FIELDS = "id,billid,imagenumber";

    /**
     * 发票维护记录，不存在时为null
     */
    public static DynamicObject queryInvoiceMaintain(Object pk) {
        // Only the FIELDS columns are loaded, which are exactly the billid and imagenumber that
        // saveImageQueueBatch copies.
        return BusinessDataServiceHelper.loadSingle(INVOICE_MAINTAIN, FIELDS, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /**
     * 发票维护记录
     */
    public static DynamicObject[] queryInvoiceMaintainCol(Object[] pks) {
        return BusinessDataServiceHelper.load(INVOICE_MAINTAIN, FIELDS, new QFilter[] {new QFilter("id", "in", pks)});
    }

    /**
     * 每条发票维护记录的影像存一条影像识别队列记录
     *
     * @return 保存的影像队列记录
     */
    public static DynamicObject[] saveImageQueueBatch(DynamicObject[] invoiceMaintainArr) {
        DynamicObject[] imageQueues = new DynamicObject[invoiceMaintainArr.length];
        // One timestamp is taken before the loop, so every queue record of a batch gets the same
        // creation time.
        Date now = new Date();
        for (int i = 0; i < invoiceMaintainArr.length; i++) {
            DynamicObject imageQueue = BusinessDataServiceHelper.newDynamicObject(IMAGE_QUEUE);
            imageQueue.set("billid", invoiceMaintainArr[i].get("billid"));
            imageQueue.set("imagenumber", invoiceMaintainArr[i].get("imagenumber"));
            imageQueue.set("creatime", now);
            imageQueues[i] = imageQueue;
        }
        // The queue array has one record per input record in the same order. An empty input builds
        // an empty array.
        return SaveServiceHelper.save(imageQueues);
    }
}
