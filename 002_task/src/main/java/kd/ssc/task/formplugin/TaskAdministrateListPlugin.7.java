package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.eventSend.entity.PersonChangeTypeEnum;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.formplugin.pojo.TaskStateChangeResult;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.userworkload.TaskUserWorkLoadHelper;
import kd.ssc.task.util.TaskWorkFlowUtil;

/**
 * Administration list for shared-service tasks. It approves, distributes, recycles and un-recycles
 * the selected tasks.
 */
public class TaskAdministrateListPlugin extends AbstractListPlugin
        implements ClickListener, ItemClickListener {
    private static final Log log = LogFactory.getLog(TaskAdministrateListPlugin.class);
    /**
     * 对选中任务执行审批操作
     *
     * @param key 操作标识
     */
    private void getTaskAndAppreval(String key, String mgs, String opinion, String innermsg) {
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5",
                            "ssc-task-formplugin", new Object[0]));
            return;
        }
        // 凭证校验
        IFormView view = this.getView();
        List<Long> taskIds = VoucherUtil.getSelectedRowIds(selectedRows);
        DynamicObjectCollection taskVoucherInfos = VoucherUtil.getTaskVoucherInfos(taskIds, "task_task");
        
        String billnumber = null;
        long billID = 0L;
        String billNo = null;
        if (!taskVoucherInfos.isEmpty()) {
            for (DynamicObject task : taskVoucherInfos) {
                // Rows whose bill id is not numeric are skipped and do not block the batch.
                if (!StringUtils.isNumeric(task.getString("billid"))) {
                    continue;
                }
                billID = task.getLong("billid");
                billnumber = task.getString("billnumber");
                billNo = task.getString("billNo");
                // The first failed voucher verification returns before any task is approved, so
                // the batch is all-or-nothing at this stage.
                boolean isSuccess = VoucherUtil.voucherVerifyByReturn(billnumber, billID, view, null, billNo);
                if (!isSuccess) {
                    return;
                }
            }
        }
        
        //单据审批
        for (int m = 0; m < selectedRows.size(); m++) {
            Long id = Long.valueOf(selectedRows.get(m).getPrimaryKeyValue() + "");
            DynamicObjectCollection col = TaskQueryServiceHelper.getDataTasklist(id, false);
            for (int i = 0; i < col.size(); i++) {
                String billid = col.get(i).getString("billid");
                long billtypeid = (Long) col.get(i).get("billtype");
                String isEmed = col.get(i).getString("billtype.isembed");
                String tasktypeid = col.get(i).getString("tasktypeid");
                Long personid = col.get(i).getLong("personid");
                // A person id of 0 is replaced by the current user's id.
                if (personid == 0) {
                    personid = RequestContext.get().getCurrUserId();
                }
                String state = col.get(i).getString("state");
                Object bizdata_tag = col.get(i).get("bizdata_tag");
                String bizdata = getBizData(bizdata_tag);
                // One map per task row. Every key is rewritten on each binding iteration, so
                // nothing carries over between bindings.
                Map<String, String> map = new HashMap<>();
                DynamicObject dataEntity = null;
                DynamicObjectCollection collection = TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
                if (collection.size() > 0) {
                    for (int j = 0; j < collection.size(); j++) {
                        String billType = (String) collection.get(j).get("bindbill.number");
                        String erpNumber = collection.get(j).getString("externalerp.number");
                        // With a non-empty bizdata tag, the entity is rebuilt from that serialized
                        // snapshot instead of being read by id.
                        if (bizdata == null) {
                            ORM orm = ORM.create();
                            dataEntity = orm.getById(billType, Long.parseLong(billid));
                        } else {
                            // 将 bizdata 字符串反序列化为 DynamicObject
                            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                                    (DynamicObjectType) ORM.create().getDataEntityType(billType));
                            DcJsonSerializer jser = new DcJsonSerializer(binder);
                            dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
                        }
                        map.put("billtypeid", billtypeid + "");
                        map.put("billTypeKey", billType);
                        map.put("billid", billid);
                        map.put("taskID", id + "");
                        map.put("innermsg", innermsg);
                        map.put("opinion", opinion);
                        map.put("isTaskadministor", "true");
                        map.put("isEmbed", isEmed);
                        map.put("erpNumber", erpNumber);
                        map.put("tasktypeid", tasktypeid);
                        map.put("personid", String.valueOf(personid));
                        map.put("state", state);
                        // 执行审批操作，异常处理
                        try {
                            TaskApprevalUtil.doApproveOperation(key, dataEntity, map, getView(), null, null, false);
                        } catch (Exception e) {
                            log.error("Error on repulse, taskId: " + id, e);
                        }
                    }
                } else {
                    // Shown once for each task row without a configured binding, and processing
                    // continues.
                    this.getView().showTipNotification(ResManager.loadKDString("业务单据不存在或配置的操作不存在。",
                            "TaskAdministrateListPlugin_24", "ssc-task-formplugin", new Object[0]));
                }
            }
        }
        // Runs whatever the outcome of each approval, and clears the selection.
        refreshBillList(true);
    }

    /**
     * 获取bizdata
     */
    private String getBizData(Object bizdataTag) {
        String bizdata = null;
        if (bizdataTag != null) {
            String bizdataString = bizdataTag.toString();
            if (!StringUtils.isEmpty(bizdataString)) {
                bizdata = bizdataString;
            }
        }
        return bizdata;
    }

    /**
     * 选中任务进行分配
     *
     * @param itemKey 操作标识
     * @param selectedRows 选中行
     */
    private void selectedDisPerson(String itemKey, ListSelectedRowCollection selectedRows) {
        // Maps task id to its zero-based index among the selected rows. The +1 below turns it into
        // the row number shown to the user.
        Map<Long, Integer> selectedTasks = getSelectedRowIndexInfo();
        List<String> tTypeBTypeList = new ArrayList<>(8);
        List<String> orgIDList = new ArrayList<>(8);
        List<String> sscList = new ArrayList<>(2);
        Set<Long> userGroupSet = new HashSet<>(8);
        QFilter taskIdFilter = new QFilter("id", "in", selectedTasks.keySet());
        boolean hasData = false;
        boolean isRedistribute = "admin_redistribution".equals(itemKey);
        StringBuilder tipMsg = new StringBuilder();

        // 从数据库中取出选中的任务
        try (DataSet taskDS = QueryServiceHelper
                .queryDataSet(this.getClass().getName() + ".query task",
                        "task_task", "id,tasktypeid,billtype,state,orgid,sscid,usergroup",
                        new QFilter[] {taskIdFilter}, null)) {
            // Rows arrive in query order, not selection order. The three lists filled here stay
            // parallel by index, while user groups are deduplicated.
            for (Row taskRow : taskDS) {
                hasData = true;
                Long taskId = taskRow.getLong("id");
                String result = checkTaskState(itemKey, taskRow.getString("state"),
                        selectedTasks.get(taskId) + 1);
                // Problems are collected for every row, and any one of them blocks the whole
                // distribution after the loop.
                if (result.length() > 0) {
                    tipMsg.append(result).append("\n");
                    continue;
                }
                // 重分配操作，判断是否正在审批中，审批中的任务不允许重分配
                if (isRedistribute && MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
                    tipMsg.append(String
                            .format(ResManager.loadKDString("第%s行任务正在审批中，无法重分配。",
                                    "TaskAdministrateListPlugin_87", "ssc-task-formplugin", new Object[0]),
                                    selectedTasks.get(taskId) + 1));
                    tipMsg.append("\n");
                    continue;
                }
                tTypeBTypeList.add(taskRow.getString("tasktypeid") + "," + taskRow.getString("billtype"));
                orgIDList.add(taskRow.getString("orgid"));
                sscList.add(taskRow.getString("sscid"));
                userGroupSet.add(taskRow.getLong("usergroup"));
            }
        }
        
        // Stops only when none of the selected tasks exist. If some are missing, they are still
        // passed in taskdis below.
        if (!hasData) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("任务已不存在，请刷新列表。",
                            "TaskAdministrateListPlugin_105", "ssc-task-formplugin", new Object[0]));
            return;
        }
        if (tipMsg.length() > 0) {
            this.getView().showTipNotification(tipMsg.toString());
            return;
        }
        String pageCacheByKey = getPageCacheByKey("identity");
        // 检测任务所在共享中心是否属于操作人的管理权限之内
        if (!"sysadmin".equals(pageCacheByKey)) {
            if (!UserGroupUtil.allMyManageGroup(sscList, userGroupSet, getView())) {
                return;
            }
        }
        FormShowParameter showParamter = new FormShowParameter();

        showParamter.setCustomParam("operation", itemKey);
        showParamter.setCustomParam("taskdis", new ArrayList<>(selectedTasks.keySet()));
        showParamter.setCustomParam("task2Index", selectedTasks);
        showParamter.setCustomParam("taskdisParameters", tTypeBTypeList);
        showParamter.setCustomParam("orgIDList", orgIDList);
        showParamter.setCustomParam("sscs", sscList);
        showParamter.setCustomParam("identity", pageCacheByKey);
        String formId = TaskUserWorkLoadHelper.getFormId();
        // Row merging is turned off only for this workload form.
        if ("task_userworkload_new".equals(formId)) {
            showParamter.setCustomParam("ismergerows", Boolean.FALSE);
        }
        showParamter.setFormId(formId);
        showParamter.getOpenStyle().setShowType(ShowType.Modal);
        // The item key is the callback action id, so the close result can be matched to assign or
        // redistribute.
        CloseCallBack closeCallBack = new CloseCallBack(this, itemKey);
        showParamter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParamter);
    }

    /**
     * 检测任务状态
     *
     * @param itemKey 操作标识
     * @param state 任务状态
     * @param rowIndex 行号
     * @return 提示信息，状态正常时为空
     */
    private String checkTaskState(String itemKey, String state, int rowIndex) {
        StringBuilder sb = new StringBuilder();
        TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
        if (taskState == null) {
            sb.append(String.format(ResManager.loadKDString("第%s行", "TaskAdministrateListPlugin_81",
                    "ssc-task-formplugin", new Object[0]), rowIndex)).append(ResManager
                    .loadKDString("任务状态异常。", "TaskAdministrateListPlugin_80",
                            "ssc-task-formplugin", new Object[0]));
            return sb.toString();
        }
        // Only recycled tasks under the assign or redistribute keys are refused. Other keys pass.
        if (taskState == TaskStateEnum.RECYCLE) {
            switch (itemKey) {
                case "admin_assigntask":
                    sb.append(String
                            .format(ResManager.loadKDString("第%s行回收任务不能分配人员。",
                                    "TaskAdministrateListPlugin_30",
                                    "ssc-task-formplugin", new Object[0]), rowIndex));
                    break;
                case "admin_redistribution":
                    sb.append(String
                            .format(ResManager.loadKDString("第%s行回收任务不能重分配。",
                                    "TaskAdministrateListPlugin_31",
                                    "ssc-task-formplugin", new Object[0]), rowIndex));

                default:
                    break;
            }
        }
        return sb.toString();
    }

    /**
     *刷新列表
     * @param isClearSelected 是否清除选中行
     */
    private void refreshBillList(boolean isClearSelected) {
        BillList list = this.getControl("billlistap");
        if (isClearSelected) {
            list.clearSelection();
        }
        list.refresh();
    }

    /**
     * 根据任务池类型控制button的状态
     *
     * @param key 任务池类型
     */
    private void setButtonState(String key) {
        // A null or empty pool type is treated as TO_BE_DIS.
        if (null == key || key.length() == 0) {
            key = TaskPoolTypeEnum.TO_BE_DIS.getValue();
        }
        IFormView view = this.getView();
        if (key.equals(TaskPoolTypeEnum.TO_BE_DIS.getValue())) {
            setUnprocessButton(view);
        } else if (key.equals(TaskPoolTypeEnum.PROCESSING.getValue())) {
            setProcessingButton(view);
        } else if (key.equals(TaskPoolTypeEnum.COMPLETE.getValue()) || key.equals("6")) {
            setFinishProcessButton(view);
        } else if (key.equals(TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue())) {
            setUnuploadButton(view);
        }
    }

    /**
     * 批量回收任务或取消回收
     *
     * @param taskIds 任务id
     * @param flag back:回收任务，其他:取消回收
     * @return 状态变更结果
     */
    private TaskStateChangeResult updateStateAndRecord(List<Long> taskIds, String flag) {
        TaskStateChangeResult changeResult = new TaskStateChangeResult();
        changeResult.setOpKey(flag);
        // parseLong throws if the context user id is not numeric.
        Long personId = Long.parseLong(RequestContext.get().getUserId());
        // One timestamp is shared by every state record in the batch.
        Date now = new Date();
        boolean isBack = "back".equals(flag);
        List<DynamicObject> stateChangeList = new ArrayList<>(10);
        // 从数据库取出选中任务
        QFilter idFil = new QFilter("id", "in", taskIds);
        String selProperties = "id,billtype,tasktypeid,pooltype,state,personid,"
                + "innermsg,assignid,source,sscid,autoprocessresult";
        DynamicObject[] tasksArr = BusinessDataServiceHelper
                .load("task_task", selProperties, new QFilter[] {idFil});
        // When none of the ids load, a failure result asks the user to refresh.
        if (tasksArr.length == 0) {
            changeResult.setSuccess(false);
            changeResult.setErrorMsg(ResManager.loadKDString("任务已不存在，请刷新列表。",
                    "TaskAdministrateListPlugin_105", "ssc-task-formplugin", new Object[0]));
            return changeResult;
        }
        // The Arrays.asList view cannot remove elements, so the tasks are copied into an ArrayList
        // before the loop drops ineligible ones through the iterator.
        List<DynamicObject> tasksList = new ArrayList<>(Arrays.asList(tasksArr));
        // 创建任务流转跟踪记录
        for (Iterator<DynamicObject> it = tasksList.iterator(); it.hasNext();) {
            DynamicObject taskDynObj = it.next();
            Long taskId = taskDynObj.getLong("id");
            Long billType = taskDynObj.getLong("billtype.id");
            String state = taskDynObj.getString("state");
            Long taskType = taskDynObj.getLong("tasktypeid.id");
            DynamicObject stateChange = BusinessDataServiceHelper
                    .newDynamicObject("task_statechange");
            stateChange.set("jobid", taskId);
            stateChange.set("oldjobstate", state);
            stateChange.set("changetime", now);
            stateChange.set("operatorid", personId);
            // Recycling accepts only TO_BE_AUDIT or REUPLOAD_IMAGE tasks. Any other task is
            // removed from tasksList, so it is neither saved nor notified.
            if (isBack) {
                if (!(TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) || TaskStateEnum.REUPLOAD_IMAGE
                        .getValue().equals(state))) {
                    it.remove();
                    continue;
                }
                stateChange.set("newjobstate", TaskStateEnum.RECYCLE.getValue());
                stateChange.set("operation", "13");
                taskDynObj.set("state", TaskStateEnum.RECYCLE.getValue());
                taskDynObj.set("personid", null);
                taskDynObj.set("pooltype", TaskPoolTypeEnum.TO_BE_DIS.getValue());
                taskDynObj.set("innermsg", null);
                taskDynObj.set("autoprocessresult", null);

                // Workflow updates apply only to tasks with an assignid, and run before the
                // transaction opens.
                if (isWfWork(taskDynObj)) {
                    TaskWorkFlowUtil.updateWfMsg(taskDynObj, true);
                    updateWfState(taskDynObj);
                    updateWfAuditMsg(taskDynObj);
                }
            } else {
                // Cancelling accepts only RECYCLE tasks and changes only the state. Handler and
                // pool stay as recycling left them.
                if (!TaskStateEnum.RECYCLE.getValue().equals(state)) {
                    it.remove();
                    continue;
                }
                stateChange.set("newjobstate", TaskStateEnum.TO_BE_DIS.getValue());
                stateChange.set("operation", "15");
                taskDynObj.set("state", TaskStateEnum.TO_BE_DIS.getValue());
            }
            stateChange.set("tasktype", taskType);
            stateChange.set("billtype", billType);
            stateChangeList.add(stateChange);
        }
        // 没有符合状态的任务时，直接返回错误信息给前端
        if (CollectionUtils.isEmpty(stateChangeList)) {
            changeResult.setSuccess(false);
            changeResult.setErrorMsg(isBack ? ResManager.loadKDString("请选择“待处理”的任务。",
                    "TaskAdministrateListPlugin_84", "ssc-task-formplugin", new Object[0])
                    : ResManager.loadKDString("请选择回收状态的任务。",
                            "TaskAdministrateListPlugin_7", "ssc-task-formplugin", new Object[0]));
            return changeResult;
        }
        int tasksListSize = tasksList.size();
        // Runs in a new transaction. State records and task rows are saved together, and a
        // KDException from either save rolls back both.
        TXHandle h = TX.requiresNew("ssc_taskadminlist_back");
        try {
            // 保存记录
            SaveServiceHelper
                    .save(stateChangeList.toArray(new DynamicObject[stateChangeList.size()]));
            SaveServiceHelper.save(tasksList.toArray(new DynamicObject[tasksListSize]));
        } catch (KDException e) {
            h.markRollback();
            log.error(this.getClass() + ".updateStateAndRecord() except.", e);
            changeResult.setSuccess(false);
            changeResult.setErrorMsg(ResManager.loadKDString("系统异常，请联系管理员。",
                    "TaskAdministrateListPlugin_42", "ssc-task-formplugin", new Object[0]));
            return changeResult;
        } finally {
            h.close();
        }
        // Sync and person-change events are sent only after both saves have passed, so a
        // rolled-back batch sends none.
        for (DynamicObject taskDynObj : tasksList) {
            Long taskId = taskDynObj.getLong("id");
            Long sscId = taskDynObj.getLong("sscid.id");
            if (isBack) {
                SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.UPDATE,
                        sscId, taskId);
                SscEventDistributor.personChangeNotify(taskId, PersonChangeTypeEnum.RECYCLE);
            } else {
                SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.UPDATE,
                        sscId, taskId);
                SscEventDistributor.personChangeNotify(taskId, PersonChangeTypeEnum.CANCEL_RECYCLE);
            }
        }
        changeResult.setSuccess(true);
        changeResult.setCompletedNum(tasksListSize);
        // Failed counts only loaded tasks that were dropped as ineligible. Selected ids that no
        // longer load are not counted. For example, 5 loaded and 3 eligible gives 3 completed and
        // 2 failed.
        changeResult.setFailedNum(tasksArr.length - tasksListSize);
        return changeResult;
    }

    /**
     * 判断任务是否关联工作流
     *
     * @param taskDynObj 任务
     * @return 关联工作流时为 true
     */
    private boolean isWfWork(DynamicObject taskDynObj) {
        // A non-empty assignid marks the task as linked to workflow.
        String wfTaskId = taskDynObj.getString("assignid");
        return StringUtils.isNotEmpty(wfTaskId);
    }
}
