/*
 * Runs one credit scenario in order. A flawed pass and two failed approvals each first ask the
 * credit service for the bill's owner object. The flawed pass and the first failure then deduct
 * points, while the second failure logs a zero deduction instead. Break-rule records are saved
 * last, and then the node's workflow variable is rewritten.
 */
package kd.ssc.task.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** Credit deductions handed to the credit management for a flawed pass and a failed approval, and the node's credit record. */
class CreditDeductTest {

    @Test
    void deductionsZeroLogBreakRecordsAndNodeRecord() throws Exception {
        // The DTO the credit service receives, passed as a JSON string: bill id, bill number, bill
        // type, history task id and user.
        String dto = "\"{\\\"billId\\\":\\\"8001\\\",\\\"billNo\\\":\\\"FY-001\\\",\\\"billNumber\\\":\\\"er_dailyreimbursebill\\\",\\\"hisTaskId\\\":900,\\\"userId\\\":7}\"";
        String owner = "invoke fi.fircm.ICreditService.getCreditArgAppObj [\"er_dailyreimbursebill\",\"8001\"]";
        // The first failed approval deducts only rule 503, and the second logs a zero deduction
        // with the task subject. Of the two updateWfVariableByTaskId calls, only the second saves
        // variable 5001.
        assertEquals(List.of(owner,
                "invoke fi.fircm.ICreditService.deductCreditPoints [[501,502],\"sscaudit\"," + dto + ",\"审批通过但有违规\"]",
                "return passedButFlawed: null", owner,
                // withdrawal 62 is disabled, 63 has no rule
                "invoke fi.fircm.ICreditService.deductCreditPoints [[503],\"sscaudit\"," + dto + ",\"审批不通过\"]",
                "return approvalFailed: null", owner,
                "invoke fi.fircm.ICreditService.insertCreditModLogOfZero [" + dto + ",\"sscaudit\",\"共享审核不通过，任务主题为：Travel of Li Lei。\"]",
                "return approvalFailed: null",
                "saved task_crebreakrulerecord 1000001", "saved task_crebreakrulerecord 1000002", "return saveBreakRuleRecord: null",
                "return updateWfVariableByTaskId: null",
                "saved wf_hivariableinst 5001", "return updateWfVariableByTaskId: null"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/business/helper/credit-deduct.json"));
        // the node's old record replaced by the current task, the flawed pass and the sent-back task of the same assignment
        assertEquals("[{\"approveTaskResults\":[],\"flowNodeId\":\"audit0\",\"flowNodeName\":\"Business audit\"},"
                + "{\"approveTaskResults\":[{\"auditType\":\"approve\",\"description\":\"审批通过但有违规，任务主题为：Travel of Li Lei\",\"subScoreRuleIds\":[501],\"taskId\":950},"
                + "{\"auditType\":\"approve\",\"description\":\"审批通过但有违规，任务主题为：First pass\",\"subScoreRuleIds\":[505],\"taskId\":901},"
                + "{\"auditType\":\"reject\",\"description\":\"审批通过但有违规，任务主题为：Sent back\",\"subScoreRuleIds\":[503],\"taskId\":902}],"
                + "\"flowNodeId\":\"audit1\",\"flowNodeName\":\"Shared audit\"}]",
                Store.byId("wf_hivariableinst", 5001L).getString("textvalue"));
    }
}
