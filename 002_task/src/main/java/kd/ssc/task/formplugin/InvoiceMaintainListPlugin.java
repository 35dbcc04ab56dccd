/*
 * List plugin for invoice maintenance records that sorts the list by latest change, presets some
 * common filter columns and acts on two operations once they succeed. The image operation takes
 * the one selected row, looks up its record and opens a viewer URL built from the record's image
 * number and the current user. The recheck operation loads every selected record, saves them to an
 * image queue in one batch and publishes each returned id to a message queue. The list is then
 * refreshed and its selection cleared. Problems found along the way reach the user as tip or error
 * notifications.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.util.InvoiceMaintainUtil;

public class InvoiceMaintainListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(InvoiceMaintainListPlugin.class);

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // Sets the event's new-filter flag to false, so the filter container keeps its non-new
        // form.
        args.setNewFilter(false);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Newest modification comes first, and rows with the same modify time are ordered by
        // newest creation time.
        e.setOrderBy("modifytime desc,createtime desc");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        // Follow-up work runs only for a non-null, successful result; keys are compared without
        // regard to case, and any other key is ignored.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            if ("tblimage".equalsIgnoreCase(key)) {
                viewImage();
            } else if ("tblrecheck".equalsIgnoreCase(key)) {
                recheckRecognized();
                // The refresh follows every recheck attempt, even one that ended in a
                // notification, because recheckRecognized catches its own failures.
                refreshList();
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs contInitEvent) {
        super.filterContainerInit(contInitEvent);
        List<FilterColumn> commonFilters = contInitEvent.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            // Every common filter column is cast, so each entry must be a CommonFilterColumn.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if ("modifytime".equalsIgnoreCase(fieldName)) {
                filterColumn.setDefaultValue("63");
            } else if ("taskbill.name".equalsIgnoreCase(fieldName)) {
                // Combo items are loaded for the task_taskbill entity, and the column's own items
                // are cleared and replaced only when this list has at least one item.
                List<ComboItem> cbItemBillType = CommonFilterUtil.getComboItems("task_taskbill", null);
                if (cbItemBillType == null || cbItemBillType.size() == 0) {
                    return;
                }
                List<ComboItem> listComItemBilltype = commonFilterColumn.getComboItems();
                listComItemBilltype.clear();
                commonFilterColumn.setComboItems(cbItemBillType);
            }
        }
    }

    private void viewImage() {
        // Exactly one row is required: an empty selection and a selection of several rows each end
        // with a tip.
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "InvoiceMaintainListPlugin_0", "ssc-task-formplugin"));
            return;
        }

        if (selectedRows != null && selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "InvoiceMaintainListPlugin_1", "ssc-task-formplugin"));
            return;
        }

        Object selectedRowId = selectedRows.get(0).getPrimaryKeyValue();
        // The record is looked up by the row's primary key; a missing record and a blank image
        // number give the same no-image tip.
        DynamicObject invoiceMain = InvoiceMaintainUtil.queryInvoiceMaintain(selectedRowId);

        if (invoiceMain == null) {
            getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。",
                    "InvoiceMaintainListPlugin_2", "ssc-task-formplugin"));
            return;
        }
        String imageNumber = invoiceMain.getString("imagenumber");
        if (StringUtils.isEmpty(imageNumber)) {
            getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。",
                    "InvoiceMaintainListPlugin_2", "ssc-task-formplugin"));
            return;
        }
        try {
            String userId = RequestContext.get().getUserId();
            String userName = RequestContext.get().getUserName();
            // The URL is built from the image number together with the current user's id and name;
            // a null URL is treated like a missing image.
            String url = ImageServiceHelper.viewPhoto(imageNumber, userId, userName);
            if (url == null) {
                getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。",
                        "InvoiceMaintainListPlugin_2", "ssc-task-formplugin"));
            } else {
                getView().openUrl(url);
            }
        } catch (Exception e) {
            // The exception's message is put into the localized template at %s.
            getView().showErrorNotification(String.format(ResManager.loadKDString("查看影像出错：%s",
                    "InvoiceMaintainListPlugin_3", "ssc-task-formplugin"), e.getMessage()));
        }
    }

    private void recheckRecognized() {
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "InvoiceMaintainListPlugin_0", "ssc-task-formplugin"));
            return;
        }

        // Collects the primary key of every selected row, in selection order, as an array for the
        // batch query.
        List idList = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            idList.add(selectedRow.getPrimaryKeyValue());
        }

        Object[] pkArray = idList.toArray();

        try {
            DynamicObject[] invoiceMaintainArr = InvoiceMaintainUtil.queryInvoiceMaintainCol(pkArray);
            // The saved image queue objects come back, and their ids, not the invoice ids, are
            // what get published; a null or empty result means nothing was queued, so publishing
            // is skipped.
            DynamicObject[] imageIds = InvoiceMaintainUtil.saveImageQueueBatch(invoiceMaintainArr);
            if (imageIds == null || imageIds.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString(
                        "发票重新识别出错，原因为保存影像队列失败。",
                        "InvoiceMaintainListPlugin_4", "ssc-task-formplugin"));
                return;
            }
            // Any failure thrown while publishing lands in the catch below, so the user sees an
            // error instead of the success tip.
            inMQQueue(imageIds);
            getView().showTipNotification(ResManager.loadKDString("您选择的发票记录已经进入"
                            + "发票识别系统影像队列进行重新识别。",
                    "InvoiceMaintainListPlugin_5",
                    "ssc-task-formplugin"));
        } catch (Exception e) {
            log.error("您选择的发票重新识别出错：", e);
            // The exception object itself fills %s, so the text shown is its toString form.
            getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "您选择的发票重新识别出错：“%s”。",
                    "InvoiceMaintainListPlugin_6",
                    "ssc-task-formplugin"), e));
        }
    }

    private void inMQQueue(DynamicObject[] data) {
        log.info("开始入队MQ-kd.bos.invoice.service.invoice_queue");
        // A simple publisher for the invoice queue is created in the bos region.
        MessagePublisher pub = MQFactory.get()
                .createSimplePublisher("bos", "kd.bos.invoice.service.invoice_queue");
        log.info("创建MQ成功-kd.bos.invoice.service.invoice_queue");
        try {
            for (DynamicObject item : data) {
                // One message is sent per item, and its payload is the item's id value.
                pub.publish(item.get("id"));
            }
        } catch (Exception e) {
            // Any publish failure is wrapped as a system-error KDException, and the finally block
            // closes the publisher whether or not publishing worked.
            throw new KDException(BosErrorCode.systemError, new Object[] { e });
        } finally {
            if (pub != null) {
                pub.close();
            }
        }
        log.info("入队MQ成功-kd.bos.invoice.service.invoice_queue");
    }

    private void refreshList() {
        ((IListView) getView()).refresh();
        // Clearing the billlistap control's selection keeps rows chosen before the refresh from
        // staying selected.
        BillList list = this.getControl("billlistap");
        list.clearSelection();
    }
}
