package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskSourceTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.formplugin.pojo.TaskStateChangeResult;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;

/**
 * List plugin for administering shared-service tasks. Most actions read the "pooltype" page cache;
 * the completed pool works on task_taskhistory and every other pool works on task_task.
 */
public class TaskAdministrateListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

    private static final Log log = LogFactory.getLog(TaskAdministrateListPlugin.class);

    /**
     * 计算剩余时间
     */
    private void recalcTime(ListSelectedRowCollection selectedRows) {
        // Recalculation applies only to the completed pool. In any other pool this returns with no
        // message.
        if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            return;
        }
        List<Long> hisTaskIds = selectedRows.stream().map(r -> (Long) r.getPrimaryKeyValue())
                .collect(Collectors.toList());
        TaskApprevalUtil.reCalcCompletedTime(hisTaskIds);
        getView().showSuccessNotification(ResManager.loadKDString("重算剩余时间成功。",
                "TaskAdministrateListPlugin_96", "ssc-task-formplugin"));
        refreshBillList(true);
    }

    /**
     * 影像重识别
     * 
     * @param selectedRowId
     */
    private void identifyingInvoice(Long selectedRowId) {
        String entityName = TaskPoolTypeEnum.COMPLETE.getValue().equals(getPageCachePooltype()) ? "task_taskhistory"
                : "task_task";
        DynamicObject task = QueryServiceHelper.queryOne(entityName, "imagenumber,billid",
                new QFilter[] {new QFilter("id", "=", selectedRowId)});
        String billid = task.getString("billid");
        DynamicObject imageInfo = SscImageServiceUtil.getImageMapByBillId(billid);
        if (imageInfo == null) {
            getView().showErrorNotification(ResManager.loadKDString("无影像或影像处于退扫状态。",
                    "TaskAdministrateListPlugin_12", "ssc-task-formplugin"));
            return;
        }
        String imageNumber = imageInfo.getString("imagenumber");
        String state = imageInfo.getString("imagestate");
        String userID = String.valueOf(RequestContext.get().getUserId());
        String userName = String.valueOf(RequestContext.get().getUserName());
        String url = ImageServiceHelper.viewPhoto(imageNumber, userID, userName);
        // Re-recognition is queued only when the image state is RESCAN or AUDIT_NOTPASSED and a
        // view URL exists. Every other case shows the same "no image or rescanned" error.
        if ((!TaskStateEnum.RESCAN.getValue().equals(state) && !TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state))
            || url == null) {
            getView().showErrorNotification(ResManager.loadKDString("无影像或影像处于退扫状态。",
                    "TaskAdministrateListPlugin_12", "ssc-task-formplugin"));
            return;
        }
        try {
            DynamicObject imagequeueObj = BusinessDataServiceHelper.newDynamicObject("task_imagequeue");
            imagequeueObj.set("billid", billid);
            imagequeueObj.set("imagenumber", imageNumber);
            imagequeueObj.set("creatime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {imagequeueObj});
        } catch (Exception e) {
            log.error("操作task_imagequeue表失败：" + e);
        }
        getView().showSuccessNotification(ResManager.loadKDString("已插入影像识别队列。",
                "TaskAdministrateListPlugin_13", "ssc-task-formplugin"));
    }

    /**
     * 维护
     * 
     * @param id
     */
    private void maintenance(long id) {
        IFormView view = getView();
        BillShowParameter showParameter = new BillShowParameter();
        String poolType = getPageCachePooltype();
        String formId = "task_task";
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            formId = "task_taskhistory";
        }
        showParameter.setFormId(formId);
        showParameter.setPkId(id);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("共享任务维护",
                "TaskAdministrateListPlugin_11", "ssc-task-formplugin"));
        view.showForm(showParameter);
        // The maintenance log is written after the form is requested. It uses the same entity id
        // that was opened.
        addLog4MaintenanceTask(id, formId);
    }

    /**
     * 状态跟踪
     * 
     * @param selectedRows
     */
    private void statetracker(ListSelectedRowCollection selectedRows) {
        // A set removes duplicate keys before the list is built, so the order of ids passed on is
        // not the selection order.
        Set<Long> taskIds = new HashSet<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long) selectedRow.getPrimaryKeyValue());
        }
        List<Long> taskidList = new ArrayList<>(taskIds);
        String pooltypethismethod = getPageCache().get("pooltype");
        // When no pool type is cached, "1" is passed to the state-trace form.
        pooltypethismethod = pooltypethismethod == null ? "1" : pooltypethismethod;
        FormShowParameter parameterEdit = new FormShowParameter();
        parameterEdit.setFormId("task_statechangeshow");
        parameterEdit.setCustomParam("taskdis", taskidList);
        parameterEdit.setCustomParam("state_trace_pooltype", pooltypethismethod);
        parameterEdit.setCustomParam("state_trace_invoke_from", "state_trace_from_taskadmin");
        parameterEdit.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameterEdit);
    }

    /**
     * 打开轻分析视图
     */
    private void qingView() {
        BillList list = this.getControl("billlistap");
        IFormView view = getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_administrateqing");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        String pooltype = getPageCachePooltype();
        // The list's current filters are serialised so the analysis view queries the same rows as
        // the list.
        String qFilter = TaskQueryServiceHelper
                .getGeneralFiler(list.generalFilterParameter().getQFilters(), true);
        String qingbillFormID = "task_task";
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
            qingbillFormID = "task_taskhistory";
        }
        showParameter.setCustomParam("qFilter", qFilter);
        showParameter.setCustomParam("billFormId", qingbillFormID);
        // This passes the raw cache value, which can be null, while billFormId comes from
        // getPageCachePooltype().
        showParameter.setCustomParam("pooltype", this.getPageCache().get("pooltype"));
        showParameter.setCustomParam("personid", RequestContext.get().getUserId());
        String pageId = this.getView().getPageId();
        showParameter.setCustomParam("pageId", pageId);
        FormShowParameter parent = this.getView().getFormShowParameter();
        // The new tab is given this view's parent page id, so it is a sibling of the list rather
        // than a child of it.
        showParameter.setParentPageId(parent.getParentPageId());
        view.showForm(showParameter);
    }

    /**
     * 打回上节点
     * 
     * @param itemKey
     * @param selectedRows
     */
    private void repulse(String itemKey, ListSelectedRowCollection selectedRows) {
        boolean embed = false;
        boolean noEmbed = false;
        StringBuilder errorMsg = new StringBuilder();
        for (ListSelectedRow selectedRow : selectedRows) {
            Long id = (Long) selectedRow.getPrimaryKeyValue();
            DynamicObject taskDo = TaskQueryServiceHelper.getDataTask(id, false);
            boolean isEmbed = taskDo.getBoolean("billtype.isembed");
            String billNumber = taskDo.getString("billnumber");
            String sourceType = taskDo.getString("sourcetype");
            // Tasks created by activity orchestration are collected as errors, not rejected one at
            // a time. A single such task blocks the whole batch from opening the dialog.
            if (StringUtils.isNotEmpty(sourceType)
                    && TaskSourceTypeEnum.HR_ACTIVITY.getValue().equals(sourceType)) {
                errorMsg.append(String.format(ResManager.loadKDString("编号“%1$s”：无法打回活动编排创建的任务。",
                        "TaskAdministrateListPlugin_108", "ssc-task-formplugin"), billNumber));
                errorMsg.append("\n");
                continue;
            }
            if (isEmbed) {
                embed = true;
            } else {
                noEmbed = true;
            }
        }
        // A batch may hold embedded or non-embedded bills, not both. HR-activity tasks never set
        // either flag, so they cannot cause this refusal.
        if (embed && noEmbed) {
            getView().showTipNotification(
                    ResManager.loadKDString("您选择的数据中同时包含嵌入式和非嵌入式单据，请选择其中一种数据。",
                            "TaskAdministrateListPlugin_109", "ssc-task-formplugin"));
            return;
        }
        // Cached before the error check so the approval dialog can read which kind of bill was
        // selected. With no selection, or only HR-activity tasks, "false" is stored.
        getView().getPageCache().put("isembed", String.valueOf(embed));
        if (errorMsg.length() > 0) {
            // Drops the trailing newline added after the last error line.
            String msg = errorMsg.substring(0, errorMsg.length() - 1);
            getView().showTipNotification(msg);
        } else {
            getShowTasAppreavel(itemKey);
        }
    }

    /**
     * 回收
     */
    private void back() {
        Map<Long, Integer> selectedTasks = getSelectedRowIndexInfo();
        List<Long> selectTaskIds = new ArrayList<Long>(selectedTasks.keySet());
        StringBuilder tipMsg = new StringBuilder();
        for (Long taskId : selectTaskIds) {
            // A task still in the mutex cache is being approved. If any selected task is, nothing
            // in the batch is recycled.
            if (MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
                tipMsg.append(String.format(ResManager.loadKDString("第%s行任务正在审批中，无法回收。",
                        "TaskAdministrateListPlugin_92", "ssc-task-formplugin"),
                        selectedTasks.get(taskId) + 1));
            }
        }
        if (tipMsg.length() > 0) {
            getView().showTipNotification(tipMsg.toString());
            return;
        }
        TaskStateChangeResult changeResult = updateStateAndRecord(selectTaskIds, "back");
        String msg = null;
        if (changeResult.isSuccess()) {
            refreshBillList(true);
            // A successful call can still include failures. Those are shown in a persistent
            // message with the reason instead of a timed notification.
            if (changeResult.getFailedNum() == 0) {
                msg = String.format(ResManager.loadKDString("任务回收成功%s条。",
                        "TaskAdministrateListPlugin_35", "ssc-task-formplugin"),
                        changeResult.getCompletedNum());
                getView().showSuccessNotification(msg, 2000);
            } else {
                msg = String.format(ResManager.loadKDString("任务回收成功%1$s条，失败%2$s条。",
                        "TaskAdministrateListPlugin_82", "ssc-task-formplugin"),
                        changeResult.getCompletedNum(), changeResult.getFailedNum());
                getView().showMessage(msg, ResManager.loadKDString("失败原因：任务不是“待处理”状态。",
                        "TaskAdministrateListPlugin_83", "ssc-task-formplugin"), MessageTypes.Default);
            }
        } else {
            msg = changeResult.getErrorMsg();
            getView().showTipNotification(msg, 2000);
        }
    }

    /**
     * 取消回收
     * 
     * @param selectedRows
     */
    private void cancelBack(ListSelectedRowCollection selectedRows) {
        List<Long> selectTaskIds = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            // The primary key may arrive as a Long or a numeric String. Any other type adds null
            // to the id list.
            Object obj = listSelectedRow.getPrimaryKeyValue();
            Long id = null;
            if (obj instanceof Long) {
                id = (Long) obj;
            } else if (obj instanceof String) {
                id = Long.valueOf((String) obj);
            }
            selectTaskIds.add(id);
        }
        TaskStateChangeResult changeResult = updateStateAndRecord(selectTaskIds, "cancelback");
        String msg = null;
        if (changeResult.isSuccess()) {
            refreshBillList(false);
            if (changeResult.getFailedNum() == 0) {
                msg = String.format(ResManager.loadKDString("任务“取消回收”成功%s条。",
                        "TaskAdministrateListPlugin_45", "ssc-task-formplugin"),
                        changeResult.getCompletedNum());
                getView().showSuccessNotification(msg, 2000);
            } else {
                msg = String.format(ResManager.loadKDString("任务“取消回收”成功%1$s条，失败%2$s条。",
                        "TaskAdministrateListPlugin_43", "ssc-task-formplugin"),
                        changeResult.getCompletedNum(), changeResult.getFailedNum());
                getView().showMessage(msg, ResManager.loadKDString("失败原因：任务非“回收”状态。",
                        "TaskAdministrateListPlugin_44", "ssc-task-formplugin"), MessageTypes.Default);
            }
        } else {
            msg = changeResult.getErrorMsg();
            getView().showTipNotification(msg, 2000);
        }
    }

    /**
     * 查看影像接口
     * 
     * @param selectedRowId
     */
    private void viewPhoto(Long selectedRowId) {
        DynamicObjectCollection selectedRowData = null;
        // The completed pool reads history data; every other pool reads live tasks.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, true);
        } else {
            selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, false);
        }
        // An empty result means the task was removed since the list loaded, so the user is asked
        // to refresh.
        if (CollectionUtils.isEmpty(selectedRowData)) {
            getView().showTipNotification(ResManager.loadKDString("任务已不存在，请刷新列表。",
                    "TaskAdministrateListPlugin_105", "ssc-task-formplugin"));
            return;
        }
        String imageNumber = selectedRowData.get(0).getString("imagenumber");
        String billid = selectedRowData.get(0).getString("billid");
        String billtype = selectedRowData.get(0).getString("billtype.bindbill.number");
        String isEdit = "0";
        SscImageServiceHelper.viewphoto(imageNumber, billid, billtype, getView(), isEdit);
    }

    /**
     * 查看流程图
     */
    private void viewFlowChart(long id) {
        DynamicObjectCollection col = null;
        boolean isHistory;
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            isHistory = true;
        } else {
            isHistory = false;
        }
        col = TaskQueryServiceHelper.getDataMyTasklist(id, isHistory);
        if (CollectionUtils.isEmpty(col)) {
            getView().showTipNotification(ResManager.loadKDString("任务已不存在，请刷新列表。",
                    "TaskAdministrateListPlugin_105", "ssc-task-formplugin"));
            return;
        }
        DynamicObject dynamicObject = col.get(0);
        String billid = (String) dynamicObject.get("billid");
        long billtypeid = (Long) dynamicObject.get("billtype");
        String qualityjudge = dynamicObject.getString("tasktypeid.qualityjudge");
        // With qualityjudge "4", the flowchart is shown for the parent bill. findParentBillId
        // receives the inverse of isHistory.
        if ("4".equals(qualityjudge)) {
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(),
                    TaskQueryServiceHelper.findParentBillId(id, !isHistory));
        } else if ("EAS".equalsIgnoreCase(TaskQueryServiceHelper.getErpNumber(billtypeid))) {
            ViewFlowchartUtil.viewFlowchart(log, getView(), billid);
        } else {
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billid);
        }
    }

}
