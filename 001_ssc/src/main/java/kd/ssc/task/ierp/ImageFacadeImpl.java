/*
 * Marks images in task_billimagemap for rescan or clears that mark. imageRescan hands the image
 * number to SscImageServiceUtil. cancelReScan loads the mapping row by image number itself, sets
 * needimagescan to "0" and saves it. billId and userId are only logged, and operation is not used.
 */
package kd.ssc.task.ierp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.face.ImageFacade;
import kd.ssc.task.image.SscImageServiceUtil;

/**
 * ImageFacade 的默认实现：在单据影像对照表（task_billimagemap）上标记是否需要重扫
 */
public class ImageFacadeImpl implements ImageFacade {

    private static final Log log = LogFactory.getLog(ImageFacadeImpl.class);

    @Override
    public void imageRescan(String imageNumber, String billId, String userId, String operation) {
        log.info("ImageFacadeImpl.imageRescan: imageNumber = {}, billId = {}, userId = {}", imageNumber, billId, userId);
        SscImageServiceUtil.updateImageScanIntoRescan(imageNumber);
    }

    @Override
    public void cancelReScan(String imageNumber, String billId, String userId, String operation) {
        log.info("ImageFacadeImpl.cancelReScan: imageNumber = {}, billId = {}, userId = {}", imageNumber, billId, userId);
        // Loads only id and needimagescan of the row whose imagenumber equals the given number.
        DynamicObject image = BusinessDataServiceHelper.loadSingle("task_billimagemap", "id,needimagescan",
                new QFilter[]{new QFilter("imagenumber", "=", imageNumber)});
        // The flag is written as the string "0", the value that marks the image as not needing a
        // scan.
        image.set("needimagescan", "0");
        SaveServiceHelper.save(new DynamicObject[]{image});
    }
}
