/*
 * Reads and writes the workflow variables behind credit control. Two routes lead to a task's
 * workflow-history record: a task object through its assignid, or a history task id through a
 * task_taskhistory lookup. The process instance comes from that record, and the
 * "openCreditControl" variable from the process instance. A null result means the flag is unset
 * anywhere along that chain. The "flowCSSInfo" variable is read through getWfVariable and created
 * or overwritten through updateWfVariable.
 */
package kd.ssc.task.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 工作流信用控制助手：读取任务所在流程的信控开关和信控变量
 */
public class WorkFlowCreditHelper {

    private static final Log log = LogFactory.getLog(WorkFlowCreditHelper.class);

    /**
     * 流程是否开启信用控制的变量名
     */
    private static final String VAR_OPEN_CREDIT_CONTROL = "openCreditControl";

    /**
     * 流程节点信用记录的变量名
     */
    private static final String VAR_FLOW_CSS_INFO = "flowCSSInfo";

    /**
     * 任务所在流程是否开启信用控制
     *
     * @param taskInfo 任务（含assignid）
     * @return 流程未设置信控时为null
     */
    public static Boolean isOpenCreditControlByTaskId(DynamicObject taskInfo) {
        if (taskInfo == null) {
            return null;
        }
        String assignId = taskInfo.getString("assignid");
        // An empty or "0" assignid means the task has no workflow task behind it.
        if (StringUtils.isEmpty(assignId) || "0".equals(assignId)) {
            return null;
        }
        DynamicObject wfHiTaskInst = getWfHiTaskInst(Long.parseLong(assignId));
        if (wfHiTaskInst == null) {
            return null;
        }
        // The variable belongs to the process instance, not to the node, so every task of one
        // process gets the same answer.
        String value = getVariable(wfHiTaskInst.getLong("processinstanceid"), VAR_OPEN_CREDIT_CONTROL);
        if (value == null) {
            return null;
        }
        // Boolean.valueOf gives true only for "true" in any case; any other stored text gives
        // false rather than null.
        return Boolean.valueOf(value);
    }

    /**
     * 历史任务所在流程是否开启信用控制
     *
     * @param historyTaskId 历史任务id
     * @return 流程未设置信控时为null
     */
    public static Boolean isOpenCreditControlByHisTask(Long historyTaskId) {
        // A history task that is not found becomes null, which the next call turns into a null
        // result.
        DynamicObject taskInfo = QueryServiceHelper.queryOne("task_taskhistory", "id,assignid",
                new QFilter[]{new QFilter("id", "=", historyTaskId)});
        return isOpenCreditControlByTaskId(taskInfo);
    }

    /**
     * 流程历史任务实例
     */
    public static DynamicObject getWfHiTaskInst(long assignId) {
        return QueryServiceHelper.queryOne("wf_hitaskinst", "id,processinstanceid,taskdefinitionkey,name",
                new QFilter[]{new QFilter("id", "=", assignId)});
    }

    /**
     * 流程节点信用记录变量
     */
    public static String getWfVariable(Long processInstanceId) {
        // Returns null when the process instance has no such variable.
        return getVariable(processInstanceId, VAR_FLOW_CSS_INFO);
    }

    /**
     * 更新流程节点信用记录变量
     */
    public static void updateWfVariable(Long processInstanceId, String value) {
        // loadSingle is used instead of a query because the record is modified and saved.
        DynamicObject variable = BusinessDataServiceHelper.loadSingle("wf_hivariableinst", "id,processinstanceid,name,textvalue",
                new QFilter[]{new QFilter("processinstanceid", "=", processInstanceId), new QFilter("name", "=", VAR_FLOW_CSS_INFO)});
        // With no existing variable, a new record is created keyed by process instance and name,
        // so repeated updates reuse one record.
        if (variable == null) {
            variable = BusinessDataServiceHelper.newDynamicObject("wf_hivariableinst");
            variable.set("processinstanceid", processInstanceId);
            variable.set("name", VAR_FLOW_CSS_INFO);
        }
        variable.set("textvalue", value);
        SaveServiceHelper.save(new DynamicObject[]{variable});
        log.info("WorkFlowCreditHelper.updateWfVariable processInstanceId = " + processInstanceId);
    }

    /**
     * Shared by both variable reads: one lookup by process instance and variable name.
     */
    private static String getVariable(Long processInstanceId, String name) {
        DynamicObject variable = QueryServiceHelper.queryOne("wf_hivariableinst", "textvalue",
                new QFilter[]{new QFilter("processinstanceid", "=", processInstanceId), new QFilter("name", "=", name)});
        return variable == null ? null : variable.getString("textvalue");
    }
}
