/*
 * Creates a shared-service task for a bill when a workflow event fires, but only after checking
 * that the bill type's child configuration for the given task type has taskoriginal "0". The
 * eight-argument createTask wraps the seven-argument one. When that call fails, it writes a task
 * log, an exception record for compensation and a monitor trace, then rethrows. The overridden
 * hooks supply the bill type, task type, source and bill data by reading IDs stored on the
 * instance, so createTask stores those IDs before delegating to the base class. After a task is
 * created, the first-level approval in-app message is sent.
 */
package kd.ssc.task.create;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.RespCodeEnum;
import kd.ssc.enums.Source;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.exception.dto.ExceptionDTO;
import kd.ssc.exception.enums.ExceptionTypeEnum;
import kd.ssc.exception.enums.InterfaceTypeEnum;
import kd.ssc.exception.enums.NotCompensateEnum;
import kd.ssc.exception.enums.SourceSystemEnum;
import kd.ssc.exception.util.ExceptionHelperUtil;
import kd.ssc.exception.util.QueryParamUtil;
import kd.ssc.monitor.pojo.MonitorRecord;
import kd.ssc.monitor.pojo.SSCTraceInfo;
import kd.ssc.monitor.pojo.SSCTraceInfos;
import kd.ssc.monitor.pojo.ScenarioLocator;
import kd.ssc.task.dto.TaskLogRecordDTO;
import kd.ssc.task.face.ICreateTask4Rule;
import kd.ssc.task.face.TaskLogFacade;
import kd.ssc.task.ierp.TaskLogFacadeImpl;
import kd.ssc.task.util.TaskWorkFlowUtil;

public class CreateTaskByWorkflow extends AbstractCreateTask implements ICreateTask4Rule {

    private static final Log log = LogFactory.getLog(CreateTaskByWorkflow.class);
    /**
     * Set by createTask and read later by getBillType, getTaskType and afterPrepareTaskData, so
     * one instance carries the values of a single creation call.
     */
    private long taskTypeID;
    private long billTypeID;

    // 规则引擎场景 - 工作流事件创建
    @Override
    public long createTask(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber, String reverseOprtNumber, long taskSubjectID) {
        this.taskTypeID = taskTypeID;
        this.billTypeID = billTypeID;
        super.billID = billID;
        super.executeOprt = executeOprtNumber;
        super.reverseOprt = reverseOprtNumber;
        isFromExternalSystem = false;

        // Validation runs before any base-class work, so a misconfigured bill type creates
        // nothing. It returns false when no bill entry matches the task type, or when the matching
        // child configuration's taskoriginal is not "0".
        boolean result = taskCreateMethodValidate(billTypeID, taskTypeID);
        if (result) {
            return super.createTask();
        }else {
            // The code "fi.ssc.taskCreateMethod" is the one saveExceptionRecord compares against
            // to mark the record as not compensable; renaming it in one place only would make
            // configuration errors look retryable.
            ErrorCode code = new ErrorCode("fi.ssc.taskCreateMethod",ResManager.loadKDString("业务单据任务创建方式配置有误。", "CreateTaskByWorkflow_5", "ssc-task-common",new Object[0]));
            throw new KDException(code,ResManager.loadKDString("下一代工作流创建任务listener报错。", "CreateTaskByWorkflow_3", "ssc-task-common",new Object[0]));
        }
    }

    // 规则引擎场景 - 只是为了创建任务VO对象供单元测试使用
    public long createTaskForTest(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber, String reverseOprtNumber, long taskSubjectID) {
        this.taskTypeID = taskTypeID;
        this.billTypeID = billTypeID;
        super.billID = billID;
        super.executeOprt = executeOprtNumber;
        super.reverseOprt = reverseOprtNumber;
        isFromExternalSystem = false;

        // 以下代码仅供本地单元测试使用
        // 目的是能看到创建好的任务VO对象，不执行任务持久化一步
        super.prepareTaskData();
        super.packTask();
        return 0;
    }

    @Override
    public long createTask(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber, String reverseOprtNumber, long taskSubjectID,String assignID) {
        // Stored before delegating because buildRequestParam and buildMonitorRetry read the
        // assignID field, and the exception record's query parameter includes it too.
        this.assignID = assignID;
        try {
            return this.createTask(taskTypeID, billTypeID, billID, sscID, executeOprtNumber, reverseOprtNumber, taskSubjectID);
        } catch (Exception e) {
            // Rebuilt from the arguments here because the failure may occur before the base class
            // has loaded any of its own state.
            Map<String, Object> param = buildRequestParam(taskTypeID, billTypeID, billID, sscID, executeOprtNumber, reverseOprtNumber, taskSubjectID);
            TaskLogRecordDTO tlr = TaskLogRecordDTO.builder()
                    .appId("ssc-task")
                    .errorMsg((e instanceof KDException) ? ((KDException) e).getErrorCode().getCode() : e.getMessage())
                    .errorStack(ExceptionUtil.getStackTrace(e, 1000))
                    .respCode(RespCodeEnum.create_task_error.getValue())
                    .voucher(billTypeID + "")
                    .voucherId(billID)
                    .method("kd.ssc.task.create.CreateTaskByWorkflow.createTask")
                    .param(param)
                    .retry(Boolean.FALSE)
                    .type("CreateTaskByWorkflow")
                    .build();
            TaskLogFacade taskLogFacade = new TaskLogFacadeImpl();
            taskLogFacade.saveTaskLogRecord(tlr);
            log.error("kd.ssc.task.create.CreateTaskByWorkflow.createTask# Create Task By Workflow error, billID: " + billID, e);
            //保存异常记录
            saveExceptionRecord(taskTypeID, billTypeID, billID,assignID, e);
            // 保存监控表记录
            String monitorRetry = buildMonitorRetry("kd.ssc.task.create.CreateTaskByWorkflow", "createTask", taskTypeID, billTypeID, billID, sscID, executeOprtNumber, reverseOprtNumber, taskSubjectID);
            // If the failure happened before afterPrepareTaskData ran, billData is not loaded yet;
            // saveMonitorException catches the resulting bill-number failure and keeps
            // "no-number".
            saveMonitorException(taskTypeID, billTypeID, billID, monitorRetry, e);
            // The original exception is rethrown after all three records are written, so the
            // workflow caller still sees the failure.
            throw e;
        }
    }

    /**
     * A taskID of 0 means no task was saved or no organization matched; it is returned unchanged
     * and no message is sent. Otherwise the task is loaded with only the listed fields and passed
     * to updateMsgCreateTask under the first-level approval label.
     */
    public static long updateTaskMsgWorkflow(long taskID) {
        if (taskID == 0) {
            log.info("任务没有插入数据库或匹配组织没有成功");
            return taskID;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskID,"task_task",
                "id, pooltype, assignid, state, source, billtype, tasktypeid, subject, personid, sscid");
        TaskWorkFlowUtil.updateMsgCreateTask(new DynamicObject[]{task}, ResManager.loadKDString( "一级审批", "CreateTaskByWorkflow_1","ssc-task-common",new Object[0]));
        return taskID;
    }

    /**
     * Returns the bound bill's number, or null when no task_taskbill row has this id; the
     * existence check avoids loading a missing row.
     */
    private String getBillTypeName(Long billTypeId) {
        String billTypeNo = null;
        if(QueryServiceHelper.exists("task_taskbill", billTypeId)) {
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(billTypeId,"task_taskbill");
            billTypeNo = dyo.getString("bindbill.number");
        }
        return billTypeNo;
    }

    //记录创建任务异常
    private void saveExceptionRecord(long taskTypeId, long billTypeId, String billId,String assignId, Throwable e) {
        log.warn("单据补偿参数[taskTypeId,billId]:[" + taskTypeId + "," + billId + "]");
        // Defaults to a compensable workflow-task exception; only the task-creation-method
        // configuration error is switched to not compensable with its own exception type.
        String isCompensate = NotCompensateEnum.Y_COMPENSATE.getValue();
        String errorCode = ExceptionTypeEnum.EXCEPTION_TYPE_TASK_WF.getCode();
        String failureReason;
        if (e instanceof KDException) {
            String code = ((KDException) e).getErrorCode().getCode();
            String taskCreateMethod = "fi.ssc.taskCreateMethod";
            if (taskCreateMethod.equals(code)) {
                isCompensate = NotCompensateEnum.N_COMPENSATE.getValue();
                errorCode = ExceptionTypeEnum.EXCEPTION_TYPE_TASK_CREATEMETHOD.getCode();
            }
            // KDException supplies its own stack-trace text; other throwables are rendered through
            // Arrays.toString of their stack frames.
            failureReason = ((KDException) e).getStackTraceMessage();
        } else {
            failureReason = Arrays.toString(e.getStackTrace());
        }
        String failureMsg = e.getMessage();

        // The query parameter is built from the bill, bill type, task type and assignID, so the
        // exception record can be matched back to this workflow request.
        String queryParam = QueryParamUtil.getWfTaskQryParam(billId,String.valueOf(billTypeId),String.valueOf(taskTypeId),assignId);
        log.info("创建任务请求参数queryParam:" + queryParam);
        InterfaceTypeEnum interfaceTypeEnum = InterfaceTypeEnum.SSCTask;
        SourceSystemEnum sourceSystemEnum = SourceSystemEnum.NextGeneration;
        String billTypeNo = getBillTypeName(billTypeId);
        ExceptionDTO dto = ExceptionDTO.builder()
                .billId(billId)
                .billType(billTypeNo)
                .exceptionCode(errorCode)
                .requestParam(queryParam)
                .failureMsg(failureMsg)
                .failureReason(failureReason)
                .failureTime(new Date())
                .interfaceType(interfaceTypeEnum.getValue())
                .sourceSystem(sourceSystemEnum.getValue())
                .isCompensate(isCompensate)
                .build();
        ExceptionHelperUtil.updateTableAfterException(dto);
    }

    private Map<String, Object> buildRequestParam(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber, String reverseOprtNumber, long taskSubjectID) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("taskTypeID", taskTypeID);
        param.put("billTypeID", billTypeID);
        param.put("billID", billID);
        param.put("sscID", sscID);
        param.put("executeOprtNumber", executeOprtNumber);
        param.put("reverseOprtNumber", reverseOprtNumber);
        param.put("taskSubjectID", taskSubjectID);
        param.put("assignID", assignID);
        return param;
    }

    @Override
    protected void afterPrepareTaskData() {
        // Marks the task source as workflow, resolves the external ERP, then loads the bill
        // itself. It parses billID as a long and uses the bill type's bound bill number as the
        // entity name, so billType must already be loaded before this hook runs.
        source = Source.WorkFlow.getValue();
        extenderp = setExtendErp(billTypeID);
        billData = BusinessDataServiceHelper.loadSingle(Long.valueOf(super.billID), billType.getString("bindbill.number"));
        super.doSetApplier();
    }

    /**
     * The ERP is resolved through a fallback chain: the task bill's externalerp first, then the
     * bas_extenderp record numbered "KDCC". If neither exists it throws with the code
     * fi.ssc.externalErpEmpty; that code is not the creation-method code, so such a failure stays
     * compensable.
     */
    public static DynamicObject setExtendErp(long billTypeId) {
        DynamicObject extenderpTemp = null;
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingle(billTypeId,"task_taskbill");
        if (taskBill != null) {
            extenderpTemp = taskBill.getDynamicObject("externalerp");
        }
        if (extenderpTemp == null) {
            extenderpTemp = BusinessDataServiceHelper.loadSingle("bas_extenderp",
                    "id,number,name,producer,fversion,impleclass,fdescription,cfgfolder",
                    new QFilter[]{new QFilter("number", "=", "KDCC")});
        }
        if (extenderpTemp == null) {
            ErrorCode errorCode = new ErrorCode("fi.ssc.externalErpEmpty",ResManager.loadKDString("业务系统为空", "CreateTaskByWorkflow_2", "ssc-task-common",new Object[0]));
            throw new KDException(errorCode,ResManager.loadKDString("下一代工作流创建任务listener报错。", "CreateTaskByWorkflow_3", "ssc-task-common",new Object[0]));
        }
        return extenderpTemp;
    }

    @Override
    protected DynamicObject getBillType() {
        return BusinessDataServiceHelper.loadSingle(billTypeID, "task_taskbill");
    }

    @Override
    protected DynamicObject getTaskType() {
        return BusinessDataServiceHelper.loadSingle(taskTypeID, "task_tasktype");
    }

    // desc: 单据任务创建方式字段校验
    // returnValue: 对应子配置的taskoriginal为0时返回true
    private boolean taskCreateMethodValidate(long billTypeId, long taskTypeId) {

        // task_taskbill entry
        QFilter idFil_2 = new QFilter("id", "=", billTypeId);
        // Filtering on both the bill id and the entry's task type ties the returned childpkid to
        // the entry for this task type.
        QFilter taskTypeFil =  new QFilter("entryentity.tasktype", "=", taskTypeId);
        DynamicObject taskBill = QueryServiceHelper.queryOne("task_taskbill", "entryentity.childpkid childpkid", new QFilter[]{idFil_2,taskTypeFil});
        if (taskBill == null) {
            String info = String.format("taskCreateMethodValidate().taskBill == null: billTypeId = %s, taskTypeId = %s", billTypeId,taskTypeId);
            log.error(info);
            return false;
        }
        // task_taskbill_child
        QFilter idFil = new QFilter("id", "=", taskBill.getLong("childpkid"));
        // taskoriginal is compared as the string "0".
        QFilter originalFil = new QFilter("taskoriginal", "=", "0");
        return QueryServiceHelper.exists("task_taskbill_child", new QFilter[]{idFil,originalFil});
    }

    private void saveMonitorException(long taskTypeId, long billTypeId, String billId, String monitorRetry, Exception e) {
        Date monitorTime = new Date();
        // retry:构造 monitorRetry
        // monitorTime:构造 monitorTime
        // scenario:根据异常信息找到（没有默认值）
        // ssc:查询billType获得
        // billNo:查询单据编号（获取失败时为no-number）
        // executeMethod:固定为2
        // traceId：kd.bos.context.RequestContext类型下的getTraceId方法获取
        // ip：kd.bos.context.RequestContext类型下的getLoginIP方法获取
        // log:Exception的异常信息，如超过5000请截取5000字符保存，
        // executor:kd.bos.context.RequestContext类型下的getCurrUserId方法获取
        String billNumber = "no-number";
        // getBillNumber may fail when billData was never loaded; the default "no-number" is kept
        // in that case.
        try {
            billNumber = getBillNumber(billData);
        }catch (Exception numberExc){
            log.error("kd.ssc.task.create.AbstractCreateTask.getBillNumber 保存监控异常时获取单据编码失败。",numberExc);
        }
        Long scenarioId = ScenarioLocator.findScenario(e.getStackTrace());
        // Without a preset scenario matched from the stack trace, no monitor record is written at
        // all.
        if(scenarioId==null || scenarioId==0){
            log.error("找寻预置异常场景失败,scenarioId：",scenarioId);
            return;
        }
        QFilter idFilter = new QFilter("id", "=", scenarioId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Only an enabled scenario definition lets the trace be saved; a disabled or missing one
        // ends the method silently.
        DynamicObject scenarioDefDo = BusinessDataServiceHelper.loadSingle("ssc_scenario_def", new QFilter[]{idFilter, enableFilter});
        if (scenarioDefDo == null) {
            return;
        }
        SSCTraceInfo.Builder sscTraceInfoBuilder = SSCTraceInfo.builder()
                .billId(Long.parseLong(billId))
                .billType(billTypeId)
                .scenario(scenarioId)
                .taskTypeId(taskTypeId)
                .latestTime(monitorTime)
                .billNo(billNumber)
                .retry(monitorRetry);
        long sscId = 0;
        // billType is null when the failure came before the base class loaded it; the ssc id then
        // stays 0.
        if (this.billType != null) {
            sscId = billType.getLong("ssccenter.id");
        }
        sscTraceInfoBuilder.ssc(sscId);
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        // Caps the stored log at 5000 characters; for example, a 7200-character trace keeps only
        // its first 5000.
        if (stackTrace.length() > 5000) {
            stackTrace = stackTrace.substring(0, 5000);
        }
        MonitorRecord m = MonitorRecord.builder()
                .monitorTime(monitorTime)
                .executeMethod("2")
                .traceId(RequestContext.get().getTraceId())
                .ip(RequestContext.get().getLoginIP())
                .log(stackTrace)
                .executor(RequestContext.get().getCurrUserId())
                .build();
        sscTraceInfoBuilder.monitorRecordList(Collections.singletonList(m));
        SSCTraceInfos sscTraceInfos = new SSCTraceInfos();
        sscTraceInfos.saveTranceInfo(sscTraceInfoBuilder.build());
    }

    /**
     * Serializes the target class, method name, every createTask argument and assignID to JSON,
     * which is stored as the trace's retry value.
     */
    private String buildMonitorRetry(String className, String method, long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber, String reverseOprtNumber, long taskSubjectID) {
        Map<String, Object> param = new HashMap<>(16);
        param.put("className", className);
        param.put("method", method);
        param.put("taskTypeID", taskTypeID);
        param.put("billTypeID", billTypeID);
        param.put("billID", billID);
        param.put("sscID", sscID);
        param.put("executeOprtNumber", executeOprtNumber);
        param.put("reverseOprtNumber", reverseOprtNumber);
        param.put("taskSubjectID", taskSubjectID);
        param.put("assignID", assignID);
        return SerializationUtils.toJsonString(param);
    }

    @Override
    protected void afterCreateTask() {
        // 发一级审批的站内信
        CreateTaskByWorkflow.updateTaskMsgWorkflow(task.getLong("id"));
        super.afterCreateTask();
    }
}
