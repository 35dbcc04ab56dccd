/*
 * Runs the approval of a shared-service task and the work that follows it. doApproveOperation
 * reads ids and options from a string map and resolves a decision code and value. For the "KDCC"
 * ERP it saves bill data first, then approves through that ERP's TaskFacade. In a new transaction
 * it records the completion time and moves the task into history. After that commit it emits sync
 * events, publishes parallel-task and risk-prediction messages, syncs the result to the source
 * bill and calls the extension hooks. The map is shared mutable state: doApproveOperation writes
 * "rejectBackToNode" into it and notEmbedBizAudit later reads it back.
 */
package kd.ssc.task.approveRebuild.helper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.approve.ITaskApproveService;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.business.helper.TaskCreditHelper;
import kd.ssc.task.business.helper.WorkFlowCreditHelper;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.smartscheme.SmartSchemePredictMessage;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.partask.ParTaskMessage;
import kd.ssc.task.partask.factory.PublisherFactory;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.service.approve.ApproveService;
import kd.ssc.task.util.SSCBosUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 审核助手类
 */
public class TaskApproveHelper {

    /**
     * Shared logger for every step, including the info traces about defaulted decision values and
     * settings.
     */
    private static final Log log = LogFactory.getLog(TaskApproveHelper.class);

    /**
     * 审核通过操作Key
     */
    private static final String BAR_PASS = "bar_pass";

    /**
     * 审核不通过操作Key
     */
    private static final String BAR_NOT_PASS = "bd_nopass";

    /**
     * 审核退回操作Key
     */
    private static final String BAR_REPULSE = "bar_repulse";

    /**
     * Looks up the external ERP number bound to a bill type by querying task_taskbill by id; of
     * the selected fields only externalerp.number is returned.
     */
    public static String getErpNumber(Long billTypeId) {
        // 查询基础信息
        QFilter idFilter = new QFilter("id", "=", billTypeId);
        DynamicObject billType = QueryServiceHelper.queryOne(
                "task_taskbill",
                "id,externalerp.id,externalerp.number,bindbill.number",
                new QFilter[]{idFilter});

        // The dotted key reads the joined ERP number column straight from the query row.
        return (String) billType.get("externalerp.number");
    }

    /**
     * 处理审核操作
     *
     * @param key      操作Key
     * @param map      参数
     * @param billData 单据数据，可选
     * @return 审核结果
     */
    public static Map<String, Object> doApproveOperation(String key, Map<String, String> map,
                                                         DynamicObject billData, IFormView view, IDataModel model, IFormView subView) {
        //审核前置扩展接口
        ApproveService approveService = TaskApprevalUtil.getApproveService();
        // The approval service may be null when none is configured, so both the before and after
        // hooks are skipped then; the before hook receives the same map that every later step
        // parses.
        if (approveService != null) {
            approveService.beforeApproveOperation(key, billData, map, view, model, subView, false);
        }
        // sscId and taskID are parsed outside any try block, so a missing or non-numeric value
        // throws to the caller instead of becoming a failure result map.
        Long sscId = Long.valueOf(map.get("sscId"));
        String taskIdStr = map.get("taskID");
        Long taskId = Long.valueOf(taskIdStr);

        // 无论平台/单据做什么处理，都要发送“审核过程通知接口”
        PluginProxy<ITaskApproveService> pluginProxy = PluginProxy.create(null,
                ITaskApproveService.class, "kd.ssc.task.approveRebuild.helper.TaskApproveHelper.doApproveOperationExt");
        // The extension "before" notification runs ahead of decision resolution and any ERP call,
        // whatever the bill later does.
        beforeApproveOperation(pluginProxy, taskId, key, map);

        // 基础数据
        String billTypeKey = map.get("billTypeKey");
        // billTypeId, taskTypeId and operation are used only by the KDCC save step below.
        Long billTypeId = Long.valueOf(map.get("billtypeid"));
        Long taskTypeId = Long.valueOf(map.get("tasktypeid"));
        String operation = map.get("operation");


        // 参数校验-是否通过
        boolean isPass = BAR_PASS.equals(key);
        // Maps the key to a decision code: "bd_nopass" gives 2, "bar_repulse" gives 3, and any
        // other key, "bar_pass" included, gives 1. For example, key "bar_repulse" yields decision
        // 3 with isPass false.
        int decision = BAR_NOT_PASS.equalsIgnoreCase(key) ? 2 : (BAR_REPULSE.equalsIgnoreCase(key) ? 3 : 1);

        // 消息
        String message = map.get("opinion");

        String decisionValue;
        if (isPass) {
            // A pass uses "Consent" unless the caller supplied passDecisionValue, which is then
            // logged.
            decisionValue = map.getOrDefault("passDecisionValue", "Consent");

            if (map.containsKey("passDecisionValue")) {
                log.info("Extended passDecisionValue[{}] exists", decisionValue);
            }
        } else {
            // Non-pass paths require a numeric decisionitemid; an id of 0 makes getDecisionItem
            // return null, so the value falls back to "Reject".
            DynamicObject decisionItem = getDecisionItem(Long.parseLong(map.get("decisionitemid")));
            if (decisionItem == null) {
                decisionValue = "Reject";
                log.info("Using default because no pass decision[{}] not found decision item", map.get("decisionitemid"));
            } else {
                decisionValue = decisionItem.getString("decisionvalue");
                if (StringUtils.isEmpty(decisionValue)) {
                    decisionValue = "Reject";
                    log.info("Using default because no pass decision[{}] not found decision value", map.get("decisionitemid"));
                }

                // Stored back into the map as the string "true" or "false" so notEmbedBizAudit can
                // pass it to the facade; when no decision item is found the key stays absent and
                // the parameter is omitted.
                boolean rejectBackToNode = decisionItem.getBoolean("rejectbacktonode");
                map.put("rejectBackToNode", String.valueOf(rejectBackToNode));
            }
        }

        String erpNumber = map.get("erpNumber");
        // KDCC bills are saved before approval; a non-null failure result from the conversion
        // stops the method before the ERP is called.
        if ("KDCC".equalsIgnoreCase(erpNumber)) {
            Map<String, Object> billOpResultMap = BillOperationHelper.saveKDCCBillData(map, billTypeId, taskTypeId, operation);
            Map<String, Object> failureResult = BillOperationHelper.tranServiceResultMap(billOpResultMap);
            if (failureResult != null) {
                return failureResult;
            }
        }


        // hisTaskId stays 0 unless the history step succeeds; the event sending and risk
        // prediction below treat 0 as "no history row".
        long hisTaskId = 0;
        try {
            // 获取ERP Adapter实例
            TaskFacade taskFacade = ErpFactory.getTaskFacade(erpNumber);
            // The boolean result is not needed here because notEmbedBizAudit turns a false result
            // into an exception.
            sysAudit(map, taskId, isPass, message, decision, decisionValue, taskFacade);
        } catch (Exception e) {
            String errorInfo = ResManager.loadKDString("审核出错[1]", "TaskApproveHelper_1", "ssc-task-formplugin", new Object[0]);
            log.error(errorInfo, e);
            String errorMsg = e.getMessage();
            // For a KDException whose error code starts with "approve_partask" and carries a
            // non-empty message, that code message is shown to the user instead of the exception
            // text.
            if (e instanceof KDException) {
                KDException kde = (KDException) e;
                ErrorCode code = kde.getErrorCode();
                if (code.getCode() != null
                        && code.getCode().startsWith("approve_partask")
                        && code.getMessage() != null
                        && !code.getMessage().isEmpty()) {
                    errorMsg = code.getMessage();
                }

            }
            // The error is persisted against the task before the failure result is built.
            TaskApproveFailureHelper.saveExceptionInfo2DB(e, "taskId = " + taskId);
            // 未通过原因在审核前已经保存，需要在异常时进行回滚
            TaskApproveFailureHelper.deleteUnPassResion(taskId);
            // Failures from the ERP step are returned with a popup message type rather than
            // thrown.
            return TaskApproveFailureHelper.getFailureResult("SSC_1002", errorMsg, MsgTypeEnum.POP);
        }

        Map<String, Object> resultMap;
        // requiresNew opens its own transaction, so the completion time and the history record
        // commit or roll back together, independent of any caller transaction.
        try (TXHandle h = TX.requiresNew("kd.ssc.task.approveRebuild.helper.TaskApproveHelper.doApproveOperation")) {
            try {
                // 计算任务完成时长
                TaskApproveSuccessHelper.calCompletedTime(Collections.singletonList(taskId));
                // 更新业务单的任务状态，并注入task，taskhistory
                hisTaskId = TaskApproveSuccessHelper.updateStateAndRecord(key, taskId, map);
                Map<String, Object> data = new HashMap<>();
                data.put("hisTaskId", hisTaskId);
                resultMap = TaskApproveSuccessHelper.getSuccessResult(data);
            } catch (Exception e) {
                // Rolling back undoes both the completion time and the state change; the handle is
                // still closed by try-with-resources on return.
                h.markRollback();
                String errorInfo = ResManager.loadKDString("审核出错[2]", "TaskApproveHelper_3", "ssc-task-formplugin", new Object[0]);
                log.error(errorInfo, e);
                TaskApproveFailureHelper.saveExceptionInfo2DB(e, "taskId = " + taskId);
                return TaskApproveFailureHelper.getFailureResult("SSC_1002", e.getMessage());
            }
        }

        // 本段代码不应该在try中。因为发送事件不影响审核操作，若try内发送事件发生异常，也不应该回滚审核操作
        if(taskId != 0 && hisTaskId != 0) {
            // These run only after the commit: the task row is reported deleted and the history
            // row inserted, reflecting the task's move into history.
            SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.DELETE, sscId, taskId);
            SscEventDistributor.taskSyncData("task_taskhistory", DataChangeTypeEnum.INSERT, sscId, hisTaskId);
        }

        // 审核后续操作的处理
        doApproveOperationAfter(decision, hisTaskId, map, resultMap);

        //审核后置扩展接口
        if (approveService != null) {
            // The after hook receives the new history id, not the original task id.
            approveService.afterApproveOperation(key, billData, map, view, model, subView, false, hisTaskId);
        }

        // 单据和调用方进行完审核操作后，发送“审核过程通知接口”
        afterApproveOperation(pluginProxy, hisTaskId, key, map);

        // On success the result carries the history id under "hisTaskId".
        return resultMap;
    }

    /**
     * Delegates directly to notEmbedBizAudit; it exists only as the single entry for the ERP audit
     * call.
     */
    private static boolean sysAudit(Map<String, String> map, Long taskId, boolean isPass, String isPassmessage, int decision, String decisionValue, TaskFacade taskFacade) throws Exception {
        // 处理审核业务单据，并转换为TaskFacade可以处理的参数格式
        return notEmbedBizAudit(map, taskId, isPass, isPassmessage, decision, decisionValue, taskFacade);
    }

    /**
     * Converts the string map into the facade's typed parameters: itemId, an optional Boolean
     * rejectBackToNode and optional attachments parsed as an ordered map of id to LocaleString.
     */
    private static boolean notEmbedBizAudit(Map<String, String> map, Long taskId, boolean isPass, String isPassmessage, int decision, String decisionValue, TaskFacade taskFacade) throws Exception {
        // 参数处理
        Map<String, Object> paramMap = new HashMap<>(8);

        // 节点的itemId
        String itemId = map.get("nodeItemId");
        paramMap.put("itemId", itemId);

        // 是否退回上一节点
        String rejectBackToNodeValue = map.get("rejectBackToNode");
        // An empty or absent value leaves the parameter out rather than sending false.
        if (StringUtils.isNotEmpty(rejectBackToNodeValue)) {
            boolean rejectBackToNode = Boolean.parseBoolean(rejectBackToNodeValue);
            paramMap.put("rejectBackToNode", rejectBackToNode);
        }

        // 附件信息
        String attJson = map.get("attachment");
        if (StringUtils.isNotEmpty(attJson)) {
            // LinkedHashMap keeps the attachment order from the JSON text.
            paramMap.put("attachment", JSONObject.parseObject(attJson,
                    new TypeReference<LinkedHashMap<Long, LocaleString>>() {
                    }, new Feature[0]));
        }

        // A null opinion is sent as an empty string.
        String messages = (isPassmessage == null) ? "" : isPassmessage;
        // 校验 并 操作
        boolean remoteInvoke = taskFacade.approve(taskId, isPass, messages, decision, decisionValue, paramMap);
        log.info("kd.ssc.task.approveRebuild.helper.TaskApproveHelper.notEmbedBizAudit end");
        // A false reply becomes a KDException, so this method returns true whenever it returns at
        // all.
        if (!remoteInvoke) {
            ErrorCode errorCode = new ErrorCode("notEmbedBizAudit_0", "invoke notEmbedBizAudit() fail! remoteInvoke = false ");
            throw new KDException(errorCode, ResManager.loadKDString("非嵌入式单据处理出错", "TaskApproveHelper_4",
                    "ssc-task-formplugin", new Object[0]));
        }

        return remoteInvoke;
    }

    /**
     * 开启信控时更新工作流变量
     *
     * @param map     参数
     * @param taskId task id
     */
    public static void creditSetWfVariable(String key, Map<String, String> map, Long taskId) {
        // Looks in task history by sourcetaskid, so it finds data only after the task has been
        // moved to history.
        QFilter idFilter = new QFilter("sourcetaskid", "=", taskId);
        DynamicObject taskInfo = QueryServiceHelper.queryOne("task_taskhistory",
                "id,assignid,subject", new QFilter[]{idFilter});

        Boolean openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByTaskId(taskInfo);
        // A null flag is treated the same as credit control being off.
        if (openCreditControl == null || !openCreditControl) {
            // 没开启信控，忽略信控参数设置
            return;
        }
        // Credit control is on, so the workflow variables for this history row are updated from
        // the key and map.
        TaskCreditHelper.updateWfVariableByTaskId(key, map, taskInfo);
    }



    /**
     * 处理审核操作的后续操作。例如并行任务消息、任务风险预测、审核结果同步等
     * @param decision  如果是通过要调用后续方法
     * @param hisTaskId     审核时的历史任务
     * @param map 参数
     * @param resultMap 审核结果
     */
    private static void doApproveOperationAfter(int decision, long hisTaskId, Map<String, String> map, Map<String, Object> resultMap){
        // Parallel-task messages go out only for decision 1, that is, pass or any unmatched key.
        if (decision == 1) { //通过
            // 如果有并行任务组，发送并行任务组节点的消息
            sendParTaskMessageIfNecessary(hisTaskId);
        }

        String billTypeKey = map.get("billTypeKey");
        String billId = map.get("billid");
        // The history id is what gets submitted for risk prediction.
        predictMQ(hisTaskId, billTypeKey);

        // 获取单据数据，用于审核结果执行审核同步
        DynamicObject billData = geSourceBillData(billTypeKey, billId);
        TaskApprevalUtil.doSyncResultOperation(billTypeKey, billData);
    }


    /**
     * 审核通过后，如果切换节点的新节点配置了并行节点，发送消息由插件处理
     * @param hisTaskId 历史任务id
     */
    private static void sendParTaskMessageIfNecessary(long hisTaskId) {
        // Reads the source task id and workflow assignment id from the history row to find the
        // next node.
        DynamicObject hisTask = QueryServiceHelper.queryOne("task_taskhistory", "sourcetaskid,assignid",
                new QFilter("id", "=", hisTaskId).toArray());

        // The publisher is closed in finally; send errors are only logged, so approval results are
        // not affected.
        MessagePublisher parTaskPub = PublisherFactory.getParTaskPub();
        try {
            // A null list means no parallel node follows, and nothing is sent.
            List<ParTaskMessage> msgList = new ParTaskNodeServiceImpl().getNextNodeMsg(hisTask.getLong("sourcetaskid"), hisTask.getLong("assignid"));
            if (msgList != null) {
                for (ParTaskMessage msg : msgList) {
                    parTaskPub.publish(msg);
                }
            }
        } catch (Exception e) {
            log.error("Fail to send ParTaskMessage for hisTask[{}], workflow[{}]", hisTaskId, hisTask.getLong("assignid"), e);
        } finally {
            parTaskPub.close();
        }
    }
    /**
     * 开启任务风险预测开关，如果业务单是出差申请单/日常费用借款申请单/日常费用报销单/出差报销单，则进行任务风险预测
     */
    private static void predictMQ(Long taskId, String billTypeKey) {
        // A history id of 0 means nothing was recorded, so there is nothing to predict.
        if (taskId == 0L) {
            log.info("任务风险预测失败, taskId = 0");
            return;
        }
        // Prediction runs only when the shared-service setting "taskpredict" is a Boolean true.
        boolean predic = getSscSettingInfo("taskpredict");
        if (predic) {
            // Only these four expense and travel bill keys are sent for prediction; any other bill
            // key is skipped.
            if ((billTypeKey.equals("er_tripreqbill")) ||
                    (billTypeKey.equals("er_dailyloanbill")) ||
                    (billTypeKey.equals("er_dailyreimbursebill")) ||
                    (billTypeKey.equals("er_tripreimbursebill"))) {
                // A fresh publisher to the smart-scheme queue is created per call and closed in
                // finally.
                MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_smartscheme_queue");
                try {
                    pub.publish(new SmartSchemePredictMessage(Collections.singletonList(taskId), Collections.singletonList(billTypeKey)));
                } catch (Exception e) {
                    log.error("kd.ssc.task.ssc_smartscheme_queue", e);
                    // Unlike parallel-task sending, a publish error is rethrown, and it escapes
                    // doApproveOperation after the approval has already committed.
                    throw new KDException(BosErrorCode.systemError, new Object[]{e});
                } finally {
                    pub.close();
                }
            }
        }
    }

    private static boolean getSscSettingInfo(String key) {
        Object params = SSCBosUtil.getSscSettingInfo(key, false);
        // Only a Boolean value counts; null or any other type yields false.
        if (params != null && params instanceof Boolean) {
            return (Boolean) params;
        }
        // The log text names task risk prediction whatever key is read.
        log.info("任务风险预测-获取配置：获取 " + key + "设置参数为空");
        return false;
    }

    /**
     * 获取决策项决策值信息
     */
    private static DynamicObject getDecisionItem(long decisionItemId) {
        // Id 0 means no decision item was chosen, and the caller then defaults to "Reject".
        if (decisionItemId == 0) {
            return null;
        }

        // Loaded through the cache with only the two fields the approval needs.
        return BusinessDataServiceHelper.loadSingleFromCache("task_decisionitem",
                "decisionvalue,rejectbacktonode",
                new QFilter[]{new QFilter("id", "=", decisionItemId)});
    }

    // 审核前调用扩展插件
    private static void beforeApproveOperation(PluginProxy<ITaskApproveService> pluginProxy, Long taskId, String key,
                                               Map<String, String> map) {
        // callReplace runs the registered extension implementations; the lambda returns null
        // because the hook has no result.
        pluginProxy.callReplace(service -> {
            service.beforeApproveOperation(taskId, key, map);
            return null;
        });
    }

    // 审核后调用扩展插件
    private static void afterApproveOperation(PluginProxy<ITaskApproveService> pluginProxy, Long hisTaskId, String key,
                                              Map<String, String> map) {
        // Same pattern as the before hook, but passes the history id produced by the approval.
        pluginProxy.callReplace(service -> {
            service.afterApproveOperation(hisTaskId, key, map);
            return null;
        });
    }

    /**
     * 通过任务id获取任务信息
     *
     * @param taskId 任务id
     * @return 任务信息
     */
    public static DynamicObject getTaskDo(Long taskId) {
        // Selects the task columns that approval screens need, including bill type embedding
        // flags, the various opinion and reason fields, and the workflow assignment id.
        String entityName = "task_task";
        // 需要查询的字段
        String selectFields = "id, sscid, " +
                "sourcetaskid, " +
                "billid, " +
                "billnumber, " +
                "pooltype, " +
                "state, " +
                "tasktypeid.id, " +
                "personid.id, " +
                "imagenumber," +
                "billtype.id, " +
                "billtype.isembed, " +
                "billtype.bindbill.number, " +
                "billtype.bindform.number, " +
                "billtype.isstoredindb," +
                "bizdata_tag, " +
                // 内部消息
                "innermsg, " +
                // 退回、未通过等输入的消息
                "apprevalmessage, " +
                "decisionitem, " +
                "qualitysamplelibrary.id, " +
                "reformperson.id," +
                //  审核未通过原因
                "unpassreasondesc, " +
                //  暂缓原因
                "pendingopinion, " +
                // 重新扫描
                "rescanopinion, " +
                // 审核操作
                "approveop, " +
                // 审核未通过原因
                "unpassreasondata, " +
                // 工作流id
                "assignid";
        QFilter idFilter = new QFilter("id", "=", taskId);

        // Queries a single task_task row by id with the fields listed above.
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{idFilter});
    }

    /**
     * 查看原单据的数据
     *
     * @param billType 单据类型
     * @param billId   单据id
     * @return 单据数据，不存在时为null
     */
    public static DynamicObject geSourceBillData(String billType, String  billId) {
        // The existence check avoids loading a missing bill; null is returned in that case.
        DynamicObject dataEntity = null;
        if (QueryServiceHelper.exists(billType, billId)) {
            dataEntity = BusinessDataServiceHelper.loadSingle(billId, billType);
        }
        return dataEntity;
    }

    /**
     * 更新任务内部消息字段
     */
    public static void updateTaskMsg(Long taskId, String opinion, String msg, String operation) {
        // Loads only the fields it changes, so the save touches state and the two message fields.
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("task_task", "id, state, innerMsg, apprevalmessage", new QFilter[]{filter});
        // Operation "5" puts the task into rescan; every other operation resets it to awaiting
        // audit.
        if (operation.equals("5")) {
            obj.set("state", TaskStateEnum.RESCAN.getValue());
        } else {
            obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        obj.set("innerMsg", msg);
        obj.set("apprevalmessage", opinion);
        // Persists the updated state and messages in one save call.
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
