/*
 * Finds the deduction sub-rules tied to a task's bill: it reads the bound bill number from the
 * task or task-history entity, then asks the credit service for the sub-rule ids of the
 * defect-pass type.
 */
package kd.ssc.credit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 扣分子规则
 */
public class SubScoreRuleHelper {
    private static final Log log = LogFactory.getLog(SubScoreRuleHelper.class);

    /**
     * 扣分规则类型：缺陷通过
     */
    private static final String DEFECT_PASS = "1";

    /**
     * 任务对应单据所关联的扣分子规则ID；已办（pooltype 为 "2"）的任务在历史任务中查找
     */
    @SuppressWarnings("unchecked")
    public static List<Long> getBillRelationSubScoreRuleByTask(Long taskId, String poolType) {
        // Any poolType other than "2", null included, reads the live task entity.
        String entityName = "2".equals(poolType) ? "task_taskhistory" : "task_task";
        DynamicObject task = QueryServiceHelper.queryOne(entityName, "billtype.bindbill.number",
                new QFilter[] {new QFilter("id", QCP.equals, taskId)});
        String billNum = task == null ? null : task.getString("billtype.bindbill.number");
        // A missing task, or a task without a bound bill, ends with an empty list and no remote
        // call.
        if (StringUtils.isEmpty(billNum)) {
            log.info("SubScoreRuleHelper: no bill of task " + taskId);
            return new ArrayList<>();
        }
        List<Long> subScoreRuleIds = (List<Long>) DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService",
                "getSubScoreRuleIdsByBillNumAndType", new Object[] {billNum, DEFECT_PASS});
        // A null reply from the service becomes an empty list, so no return path gives null.
        return subScoreRuleIds == null ? new ArrayList<>() : subScoreRuleIds;
    }
}
