package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.util.RescanSelectorUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.image.SscImageServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 审批页面
 */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener,
        BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    /**
     * 功能描述：获取单据的可修改字段列表
     *
     * @param taskID    任务单号id
     * @param poolType 池子类型
     * @return 可修改字段列表
     */
    private List<String> getModifiableFields(String taskID, String poolType) {
        List<String> fieldList = new ArrayList<>(16);
        // All three queries in this method share this prefix and append 1, 2 or 3, so each gets
        // its own algo key, e.g. "class
        // kd.ssc.task.formplugin.TaskApproveFormPlugin.getBillAttConfig_2" for the task_taskbill
        // lookup.
        String algoKey = TaskApproveFormPlugin.class + ".getBillAttConfig_";
        // 源表
        String entityName = poolType.equals(TaskPoolTypeEnum.COMPLETE.getValue()) ? "task_taskhistory" : "task_task";
        // 1. 获取 billtype、tasktypeid
        DataSet taskSet;
        Long billType = 0L, taskTypeId = 0L;
        // Long.valueOf throws NumberFormatException when taskID is not numeric.
        QFilter taskIdFilter = new QFilter("id", "=", Long.valueOf(taskID));
        QFilter poolTypeFilter = new QFilter("pooltype", "=", poolType);
        // The query is limited to one row, and the loop keeps whatever the last row read holds.
        taskSet = QueryServiceHelper.queryDataSet(algoKey + 1, entityName, "id,billtype,tasktypeid",
                new QFilter[]{taskIdFilter, poolTypeFilter}, null, 1);
        // Each DataSet is closed in finally, so it is released even if reading a row throws.
        try {
            for (Row row : taskSet) {
                billType = row.getLong("billtype");
                taskTypeId = row.getLong("tasktypeid");
            }
        } finally {
            if (taskSet != null) {
                taskSet.close();
            }
        }
        // Zero marks "not found": if no task row matched, both stay 0, and the method returns an
        // empty list without running the later queries.
        if (billType == 0L || taskTypeId == 0L) {
            log.error(String.format("异常：taskID=%s, poolType=%s, billType=%s, taskTypeId=%s", taskID, poolType, billType, taskTypeId));
            return fieldList; // 返回空的字段列表
        }
        // 2. 根据billtype、tasktypeid获取childpkid
        Long childPkId = 0L;
        QFilter billIdFil = new QFilter("id", "=", billType);
        QFilter taskTypeIdFil = new QFilter("entryentity.tasktype", "=", taskTypeId);
        // The alias lets row.getLong read the entry's childpkid by its short name.
        DataSet taskBillSet = QueryServiceHelper.queryDataSet(algoKey + 2, "task_taskbill",
                "id,entryentity.childpkid childpkid", new QFilter[]{billIdFil, taskTypeIdFil}, null, 1);
        try {
            for (Row row : taskBillSet) {
                childPkId = row.getLong("childpkid");
            }
        } finally {
            if (taskBillSet != null) {
                taskBillSet.close();
            }
        }
        if (childPkId == 0L) {
            log.error(String.format("异常：taskID=%s, poolType=%s, billType=%s, taskTypeId=%s, childpkid=%s",
                    taskID, poolType, billType, taskTypeId, childPkId));
            return fieldList; // 返回空的字段列表
        }
        // 3. 根据childid获取billattri，得到单据的可修改字段
        String billAttriConfJson = "";
        QFilter childIdFil = new QFilter("id", "=", childPkId);
        DataSet childBillSet = QueryServiceHelper.queryDataSet(algoKey + 3, "task_taskbill_child",
                "billattriconfigjson_tag", new QFilter[]{childIdFil}, null, 1);
        try {
            for (Row row : childBillSet) {
                billAttriConfJson = row.getString("billattriconfigjson_tag");
            }
        } finally {
            if (childBillSet != null) {
                childBillSet.close();
            }
        }
        // A child bill with no attribute config gives an empty list, logged at info rather than
        // error.
        if (kd.bos.util.StringUtils.isEmpty(billAttriConfJson)) {
            log.info(String.format("未配置单据修改权限billAttriConf=%s,billAttriconfJson=%s", taskID, poolType));
            return fieldList;
        }
        // The config is a JSON list of maps. For
        // [{"ctrlapnumber":"a","modify":true},{"ctrlapnumber":"b","modify":false}] the result is
        // ["a"].
        List<Map<String, Object>> selectedValue = SerializationUtils.fromJsonStringToList(billAttriConfJson, Map.class);

        selectedValue = selectedValue.stream().filter(stringObjectMap -> {
            return (Boolean) stringObjectMap.get("modify");
        }).collect(Collectors.toList());

        for (Map<String, Object> ctrlApInfo : selectedValue) {
            fieldList.add(ctrlApInfo.get("ctrlapnumber").toString());
        }

        return fieldList;
    }

    /**
     * 上传的影像是否存储到中间表
     */
    private boolean isExtBillStoreInDB(Long taskid) {
        // An ERP number of "kdcc", in any letter case, answers false before the ext params are
        // read.
        if (getErpNumberAndCacheBindNum().equalsIgnoreCase("kdcc")) {
            return false;
        }
        DynamicObject extParam = getExtparam();
        // With no ext param record, uploads are treated as not stored in the intermediate table.
        if (extParam == null) {
            return false;
        }
        return extParam.getBoolean("isstoredindb");
    }

    /**
     * 功能描述： 根据任务单状态设置审批按钮的可见性
     *
     * @param formShowParameter 任务单
     * @param state 任务单状态
     * @param pooltype 池子类型
     */
    private void setAuditButtonVisble(FormShowParameter formShowParameter, String state, String pooltype) {

        Object valueoffrom = formShowParameter.getCustomParam("from");

        Object taskTypeid = formShowParameter.getCustomParam("tasktypeid");
        Object billTypeId = formShowParameter.getCustomParam("billtypeid");
        // 只有管理员才能看到修改单据按钮
        if (!"admin".equals(valueoffrom) ||
                !TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fixdata"});
        }
        // Any non-null "from" hides voucher generation, whatever its value.
        if (valueoffrom != null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"genvoucher"});
        }
        // 任务状态处于审批通过和审批未通过的任务单只能查看，无法审批
        boolean isLock = isOperLocked(state, pooltype);
        // Locked tasks keep their buttons visible but disabled, so they can still be viewed.
        if (isLock) {
            this.getView()
                    .setEnable(Boolean.FALSE,
                            new String[]{"nexttask", "bar_pass", "bd_nopass", "bar_repulse", "bar_rescan",
                                    "bar_cancelrescan", "bar_pending", "bar_cancelpause", "opinion", "innermsg", "save",
                                    "genvoucher", "bar_return", "bar_returnboth"});
        }

        // A missing taskid becomes the text "null", which toLong turns into -1. That matches no
        // task, so the method returns before setDecisionItem is called.
        String taskid = formShowParameter.getCustomParam("taskid") + "";
        QFilter qFilter = new QFilter("id", "=", NumberUtils.toLong(taskid, -1));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "source", new QFilter[]{qFilter});
        if (dynamicObject == null) {// 没有单据，不需要设置按钮显示
            return;
        }
        Object source = dynamicObject.get("source");
        // Sources "1" and "2" never query decision items. Source "5" depends on the child bill's
        // taskoriginal. Any other source, or a null source, queries them.
        Set<String> notParSet = new HashSet<>(Arrays.asList("1", "2")); // 这些来源不查询决策项
        boolean processRet = true;// 是否查询决策项
        if (null != source && notParSet.contains(source.toString())) {
            processRet = false;
        } else if (null != source && StringUtils.equals(source.toString(), "5")) {
            String entityName = "task_taskbill";
            String selectFields = "id,entryentity.childpkid as childpkid";
            QFilter billTypeFilter = new QFilter("id", "=", billTypeId);
            QFilter taskTypeFilter = new QFilter("entryentity.tasktype", "=", taskTypeid);
            DynamicObject dynObjCol = QueryServiceHelper.queryOne(entityName, selectFields,
                    new QFilter[]{billTypeFilter, taskTypeFilter});
            // If the bill or its child row is missing, the method returns without calling
            // setDecisionItem at all.
            if (dynObjCol == null) {
                return;
            }
            Long childpkid = dynObjCol.getLong("childpkid");
            QFilter filter = new QFilter("id", "=", childpkid);
            DynamicObject dyo = QueryServiceHelper.queryOne("task_taskbill_child", "taskoriginal", new QFilter[]{filter});
            if (dyo == null) {
                return;
            }
            Object taskoriginal = dyo.get("taskoriginal");
            // For source "5", decision items are queried only when taskoriginal is "2" or null.
            if (null != taskoriginal && !StringUtils.equals(taskoriginal.toString(), "2")) {
                processRet = false;
            }
        }
        setDecisionItem(processRet);
    }

    /**
     * 功能描述：根据操作类型带出默认的审批意见和内部消息
     * @param formShowParameter 表单显示参数
     */
    private void setApprovalHandleMsg(FormShowParameter formShowParameter) {
        String apprevalmessage = (String) formShowParameter.getCustomParam("apprevalmessage");
        String operation = (String) this.getModel().getValue("operationgroupfield");
        // An opinion passed in by the caller wins. A default is built only when it is blank, and
        // only for operation "1" (pass) or "2" (fail); other operations leave it blank.
        if (StringUtils.isBlank(apprevalmessage)) {
            // The task id must already be in the page cache; Long.parseLong throws if it is absent
            // or not numeric.
            String taskId = getPageCache().get("taskid");
            if ("1".equals(operation)) {
                apprevalmessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), true);
            }else if("2".equals(operation)){
                apprevalmessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), false);
            }
        }
        String innermsg = (String) formShowParameter.getCustomParam("innermsg");
        IDataModel dataModel = this.getModel();
        // 设置审批后的内部消息、审批意见 到单据上
        dataModel.setValue("opinion", apprevalmessage);
        dataModel.setValue("innermsg",innermsg);

        // 设置到缓存中
        if("1".equals(operation)){
            getPageCache().put("apprevalmessage_success", apprevalmessage);
        }else if("2".equals(operation)){
            getPageCache().put("apprevalmessage_fail", apprevalmessage);
        }
    }

    /**
     * 是否是历史任务
     * @return true-历史任务/false-待办任务
     */
    private boolean isHisTask() {
        Object sourcetaskid = getView().getFormShowParameter().getCustomParam("sourcetaskid");
        // Any sourcetaskid above zero marks a history task; a non-numeric value throws
        // NumberFormatException.
        boolean isHist =  sourcetaskid != null && Long.parseLong(sourcetaskid.toString()) > 0;
        return isHist;
    }

    /**
     * 获取绑定的单据编号
     * @return 单据编号
     */
    private String getBindBillById() {
        return getPageCache().get("bindbillNumber");
    }


    /**
     * 功能描述：任务单状态为审批通过或审批未通过时锁定审批操作
     * @param state
     * @param pooltype
     * @return
     */
    private boolean isOperLocked(String state, String pooltype) {
        boolean isLock = false;
        // Only the two final audit states lock the form; pooltype does not affect the result.
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)
                || TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            isLock = true;
        }
        return isLock;
    }

    /**
     * 查看影像，区分嵌入模式与非嵌入模式
     */
    private void viewphoto() {
        // Both branches end in viewPhotoBase, so embedded and non-embedded forms show images the
        // same way.
        if (isEmbedBill()) {
            embedViewPhoto();
        } else {
            notembedViewPhoto();
        }
    }

    /**
     * 功能描述：嵌入模式的查看单据附件
     */
    private void embedViewPhoto() {
        viewPhotoBase();
    }

    /**
     * 功能描述：不嵌入模式下，查看联查单据附件
     */
    private void notembedViewPhoto() {
        // 查看联查单据附件
        viewPhotoBase();
    }

    /**
     * 影像查看的方法体
     */
    private void viewPhotoBase() {
        // 根据来源、任务状态和池子类型决定影像是否可编辑
        String imageNumber = getPageCache().get("imageNumber");
        String billId = getPageCache().get("billID");
        String billtype = getPageCache().get("metadatatType");
        Object valueoffrom = getView().getFormShowParameter().getCustomParam("from");
        String state = getPageCache().get("state");
        String pooltype = getPageCache().get("pooltype");
        String pooltype_mytask = getPageCache().get("pooltype-mytask");// 我的任务池类型
        // When the pool type is not cached, the my-task pool type is used in its place.
        if (pooltype == null) {
            pooltype = pooltype_mytask;
        }
        String isEdit;
        // Images are editable ("1") only when the form was opened without "from", the state is "1"
        // or "7", and the pool type is "1"; every other case passes "0".
        if (valueoffrom != null) {
            isEdit = "0";
        } else if (state != null && pooltype != null
                && (state.equals("1")
                || state.equals("7"))
                && pooltype.equals("1")) {
            isEdit = "1";
        } else {
            isEdit = "0";
        }

        SscImageServiceHelper.viewphoto(imageNumber, billId, billtype, this.getView(), isEdit);
    }

    public void entryRowDoubleClick(RowClickEvent arg0) {
    }

    /**
     * @see AbstractFormPlugin#closedCallBack(ClosedCallBackEvent)
     *
     * @param closedCallBackEvent {@link ClosedCallBackEvent}
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // "chooseOpinion" is matched case-sensitively; the other action ids ignore case.
        if ("chooseOpinion".equals(closedCallBackEvent.getActionId())) {
            Object rtnData = closedCallBackEvent.getReturnData();
            // Any other return type is ignored and leaves the opinion unchanged.
            if (rtnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection rtnCollection = (ListSelectedRowCollection) rtnData;
                String opinion = getOpinions(rtnCollection);
                this.getModel().setValue("opinion",opinion);

                // 根据操作类型将审批意见保存到pageCache
                String operation = (String) this.getModel().getValue("operationgroupfield");
                if("1".equals(operation)){
                    getPageCache().put("apprevalmessage_success", opinion);
                }else if("2".equals(operation)){
                    getPageCache().put("apprevalmessage_fail", opinion);
                }

            }
        } else if ("reWithdrawal".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // A null return means the dialog closed without a choice, so nothing is changed.
            if(closedCallBackEvent.getReturnData() == null){
                return;
            }
            Object returnData = closedCallBackEvent.getReturnData();
            WithdrawalSelectorUtil withdrawalSelectorUtil = new WithdrawalSelectorUtil();
            List<Long> withdrawalids;
            String withdrawal;
            // The withdrawal dialog returns either a list selection or a map holding
            // "withdrawalids"; both paths end with the same id list.
            if(returnData instanceof ListSelectedRowCollection){
                ListSelectedRowCollection withdrawalidList = (ListSelectedRowCollection)returnData;
                withdrawalids =
                        withdrawalidList.stream().map(value -> (Long) value.getPrimaryKeyValue())
                                .collect(Collectors.toList());
                withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);
            }else{
                Map<String,Object> ret = (Map<String,Object>)returnData;
                withdrawalids = (List<Long>)ret.get("withdrawalids");
                withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);
            }

            this.getModel().setValue("withdrawal", withdrawal);
            // The field shows the transformed text, while the ids themselves are cached as JSON
            // for later use.
            getPageCache().put("withdrawal", SerializationUtils.toJsonString(withdrawalids));
        } else if ("reRescan".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if(closedCallBackEvent.getReturnData() == null){
                return;
            }
            Map<String, Object> ret = (Map<String, Object>) closedCallBackEvent.getReturnData();
            List<Long> rescanids = (List<Long>)ret.get("rescanids");
            RescanSelectorUtil rescanSelectorUtil= new RescanSelectorUtil();
            String rescan = rescanSelectorUtil.transformRescan(rescanids);
            this.getModel().setValue("rescanopinion", rescan);
            getPageCache().put("rescanopinion",SerializationUtils.toJsonString(rescanids));
        } else if ("reDecisionRejection".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if(closedCallBackEvent.getReturnData() == null){
                return;
            }
            String jsonString = (String) closedCallBackEvent.getReturnData();
            // An empty result string leaves both the cache and the field untouched.
            if (StringUtils.isNotEmpty(jsonString)) {
                Map returnDataMap = JSON.parseObject(jsonString, Map.class);
                String nodeItemId = (String) returnDataMap.get("nodeItemId");
                String nodeShowName = (String) returnDataMap.get("nodeShowName");
                getPageCache().put("nodeItemId", nodeItemId);
                this.getModel().setValue("decisionrejection", nodeShowName);
            }
        } else if ("showCirculationPage".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData!=null) {
                // The returned count is formatted into the message, e.g. 3 gives "已成功传阅至3名联系人。".
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功传阅至%s名联系人。", "TaskCirculationPlugin_6", "ssc-task-formplugin"), returnData));
            }
        }
    }

    /**
     * 功能描述：根据传入的值获取多个审批意见
     * @param rtnCollection
     * @return
     */
    private String getOpinions(ListSelectedRowCollection rtnCollection) {
        StringBuilder opinionBuilder = new StringBuilder();
        List<Long> pkidList = new ArrayList<>(rtnCollection.size());
        Object pkValue;
        for (ListSelectedRow row : rtnCollection) {
            pkValue = row.getPrimaryKeyValue();
            // Only Long primary keys are collected; rows with other key types are dropped
            // silently.
            if (pkValue instanceof Long) {
                pkidList.add((Long) pkValue);
            }
        }
        QFilter qFilters[] = new QFilter[1];
        qFilters[0] = new QFilter("id","in",pkidList);
        String selectField = "opinions";
        DynamicObjectCollection opinionCollection =  QueryServiceHelper.query("task_appropinions",selectField,qFilters);
        int opSize = opinionCollection.size();
        // Several opinions are numbered one per line, e.g. "1. a\n2. b". A single opinion is
        // returned without a number, and no rows give an empty string.
        if (opSize > 1) {
            int i = 1;
            for (DynamicObject dyo : opinionCollection) {
                Object opinionTmp = dyo.get("opinions");
                if (opinionTmp instanceof String) {
                    opinionBuilder.append(i).append(". ");
                    opinionBuilder.append((String) opinionTmp);
                    if (i < opSize) {
                        opinionBuilder.append('\n');
                    }
                    // Non-string opinions are skipped without using up a number.
                    i++;
                }
            }
        } else if (opSize == 1) {
            Object opinionTmp = opinionCollection.get(0).get("opinions");
            if (opinionTmp instanceof String) {
                opinionBuilder.append((String) opinionTmp);
            }
        }
        return opinionBuilder.toString();
    }

    /**
     * 功能描述：嵌入单情况下，不通过的处理，目的是设置withdrawalunpass和对应的withdrawalunpassentry
     *
     */
    public void embedBillNoPassHandle(List<Long> withdrawalids) {
        // 1、保存不合格原因
        saveUnpassReason(withdrawalids);
        embedBillNoPass();
    }



    /**
     * 功能描述：下一任务单的审批不通过处理
     */
    public void nextBillNoPassHandle(long decisionItemId, List<Long> withdrawalids) {
        // The decision item id is put in the page cache before auditHandle runs.
        getPageCache().put("ssc_decisionitem_id", String.valueOf(decisionItemId));
        saveUnpassReason(withdrawalids);
        DynamicObject billData = getSubViewBilldata();
        auditHandle("bd_nopass", billData);
    }

    /**
     * 功能描述：保存不合格原因
     *
     */
    private void saveUnpassReason(List<Long> pkList) {
        WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
        // The task id must be in the page cache; parseLong throws otherwise.
        long taskid = Long.parseLong(getPageCache().get("taskid"));
        //删除已经存在的
        utils.deleteTaskWithdrawalUnpassById(taskid);
        // 保存退回原因
        utils.saveTaskWithdrawalUnpass(pkList, taskid);
        // 关联不合格原因
        utils.saveTaskUnpass(pkList, taskid);
    }


    /**
     * 功能描述：更新任务状态
     *
     * @param opinion   审批意见
     * @param msg       内部消息
     * @param operation 操作
     */
    private void updateTaskMsg(String opinion, String msg, String operation) {
        // 更新当前任务的状态、内部消息和审批意见
        Long taskid = Long.valueOf(getPageCache().get("taskid"));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(taskid, "task_task",
                "id,state,apprevalmessage,innerMsg");
        // Operation "5" sets the task to RESCAN; every other operation sets it back to
        // TO_BE_AUDIT.
        if (operation.equals("5")) {
            obj.set("state", TaskStateEnum.RESCAN.getValue());
        } else {
            obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        obj.set("innerMsg", msg);
        obj.set("apprevalmessage", opinion);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * 功能描述：新增任务单状态变更记录
     *
     * @param rescanmsg
     * @param innermsg
     * @param operation
     */
    private void insertStateChange(String rescanmsg, String innermsg, String operation) {
        Long taskid = Long.valueOf(getPageCache().get("taskid"));
        insertStateChangeFUT(rescanmsg, innermsg, operation, taskid);

    }
    /**
     * Same as insertStateChange, but the task id is passed in instead of read from the page cache.
     */
    public void insertStateChangeFUT(String rescanmsg, String innermsg, String operation, Long taskid) {
        DynamicObject curTask = BusinessDataServiceHelper.loadSingle(taskid, "task_task",
                "id,billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid");
        long billtypeid = curTask.getLong("billtype");
        long tasktypeid = curTask.getLong("tasktypeid");

        Timestamp changetime = new Timestamp(System.currentTimeMillis());
        // The operator recorded is the current request's user.
        long operatorid = Long.parseLong(RequestContext.get().getUserId());
        ORM orm = ORM.create();
        DynamicObject stateChangeobj = orm.newDynamicObject("task_statechange");
        stateChangeobj.set("innermsg", innermsg);
        stateChangeobj.set("message", rescanmsg);
        stateChangeobj.set("operatorid", operatorid);
        stateChangeobj.set("operation", operation);
        stateChangeobj.set("changetime", changetime);
        stateChangeobj.set("jobid", taskid);
        stateChangeobj.set("tasktype", tasktypeid);
        stateChangeobj.set("billtype", billtypeid);

        // 根据operation完善"oldjobstate"与"newjobstate"
        if ("5".equals(operation)) {
            stateChangeobj.set("oldjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
            stateChangeobj.set("newjobstate", TaskStateEnum.RESCAN.getValue());
        } else if ("20".equals(operation)) {
            stateChangeobj.set("oldjobstate", TaskStateEnum.RESCAN.getValue());
            stateChangeobj.set("newjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        orm.insert(stateChangeobj);
    }

    // 自定义事件回调
    public void customEvent(CustomEventArgs e) {
        // Events from these two control keys, in any letter case, are ignored here.
        List<String> keys = Arrays.asList("attachment_custom_ctrl", "customcontrolap");
        for (String key : keys) {
            if(key.equalsIgnoreCase(e.getKey())){
                return;
            }
        }
        // Any exception from parsing or handling is logged and not rethrown, so a bad event
        // argument does not reach the caller.
        try {
            if (!StringUtils.isEmail(e.getEventArgs())) {
                Map<String, Object> extParamMap = SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
                // A missing "content" gives null, which matches no branch.
                String operKey = extParamMap.get("content") == null ? null : extParamMap.get("content").toString();
                if ("kdcc-audit".equalsIgnoreCase(operKey)) {
                    embedBillAuditSscHandle();
                } else if ("kdcc-nopass".equalsIgnoreCase(operKey)) {
                    embedBillNoPassHandle();
                } else if ("kdcc-repulse".equalsIgnoreCase(operKey)) {
                    embedBillNoPassHandle();
                }
            }
        } catch (Exception ex) {
            log.error("kd.ssc.task.formplugin.TaskApproveFormPlugin.customEvent",ex);
        }
    }

}
