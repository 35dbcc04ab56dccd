/*
 * Checks the smart approval result panel through four scenario runs, each compared line for line.
 * A refresh first resets the panel to its no-result state and disables the AI button group. It
 * then invokes the prediction service with the task id and a string argument and saves a
 * task_approval_result. Next it writes the similar task ids and the suggestion into the parent
 * approval page twice, each time followed by a sendFormAction. Finally it shows the outcome label,
 * risk level, factors and similar bill titles and enables the buttons again.
 */
package kd.ssc.task.formplugin.smartApproval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

class SmartApprovalResultTest {

    /**
     * Folder shared by the scenario files of the first three tests; the factors test spells out
     * its full path instead.
     */
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/smartApproval/";

    @Test
    void refreshPredictsPassForTaskWithMostlyPassedHistory() throws Exception {
        // The pass prediction shows the ok label, low risk in green and a green factor icon. The
        // factor entry is cleared before its single row, bill type at 67%, is added. The parent
        // receives similar task ids 403, 402 and 401 and operation group 1.
        assertEquals(List.of(
            "visible false: label_smtaudit_ok",
            "visible false: label_smtaudit_no",
            "visible true: label_smtaudit_null",
            "visible false: smtaudit_title,flexpanelap6",
            "enable true: image_smartaudit_f5",
            "visible false: employeeimage,employeename",
            "visible false: ai_buttongroup",
            "visible false: flex_general,flex_predict,flex_idi,flex_fileanalysis",
            "visible false: smtaudit_title,flexpanelap6",
            "text similarbill_1: ",
            "text similarbill_2: ",
            "text similarbill_3: ",
            "enable false: ai_buttongroup",
            "invoke ai.aipredict.ITaskApprovalPredictService.predict [501,\"9001\"]",
            "saved task_approval_result 1000001",
            "setValue similarbill_1_taskid = 403",
            "setValue similarbill_2_taskid = 402",
            "setValue similarbill_3_taskid = 401",
            "setValue smartaudit_text = 3 similar tasks, 2 passed",
            "setValue operationgroupfield = 1",
            "setValue selectsubscorerule = [71]",
            "sendFormAction page-task_approve",
            "setValue similarbill_1_taskid = 403",
            "setValue similarbill_2_taskid = 402",
            "setValue similarbill_3_taskid = 401",
            "setValue smartaudit_text = 3 similar tasks, 2 passed",
            "setValue operationgroupfield = 1",
            "setValue selectsubscorerule = [71]",
            "sendFormAction page-task_approve",
            "visible true: label_smtaudit_ok",
            "visible false: label_smtaudit_no",
            "visible false: label_smtaudit_null",
            "visible true: smtaudit_title,flexpanelap6",
            "enable true: image_smartaudit_f5",
            "visible false: employeeimage,employeename",
            "visible false: ai_buttongroup",
            "visible true: flex_general",
            "url risk_icon: /icons/pc/state/risk_low.png",
            "text risk_label: 低风险",
            "updateControlMetadata risk_label {\"fc\":\"#1BA854\"}",
            "url factorentryicon: /icons/pc/state/green_6_6.png",
            "deleteEntryData factoryentry",
            "newEntryRow factoryentry {\"factorentrytext\":\"单据类型：67%\"}",
            "visible false: flex_idi,flex_predict",
            "text predict_text: 基于AI机器学习+规则引擎+大数据挖掘技术，结合历史相似单据分析得出本单据为低风险单据，建议审批结果为：通过。具体影响因素如下：\n\n",
            "text similarbill_1: Trip to Hefei",
            "text similarbill_2: Trip to Jinan",
            "text similarbill_3: Trip to Xian",
            "enable true: ai_buttongroup"
            ), Host.runFile(DIR + "smart-approval-result.json"));
    }

    @Test
    void refreshOfUnknownTaskLeavesNoResult() throws Exception {
        JSONObject s = Host.readFile(DIR + "smart-approval-result.json");
        // For task 999 the prediction is called with an empty second argument and a result is
        // still saved, but nothing is written to the parent page. The panel repeats its no-result
        // reset, differing only in the last line, which enables the button group again.
        s.getJSONObject("params").put("taskid", 999);
        assertEquals(List.of(
            "visible false: label_smtaudit_ok",
            "visible false: label_smtaudit_no",
            "visible true: label_smtaudit_null",
            "visible false: smtaudit_title,flexpanelap6",
            "enable true: image_smartaudit_f5",
            "visible false: employeeimage,employeename",
            "visible false: ai_buttongroup",
            "visible false: flex_general,flex_predict,flex_idi,flex_fileanalysis",
            "visible false: smtaudit_title,flexpanelap6",
            "text similarbill_1: ",
            "text similarbill_2: ",
            "text similarbill_3: ",
            "enable false: ai_buttongroup",
            "invoke ai.aipredict.ITaskApprovalPredictService.predict [999,\"\"]",
            "saved task_approval_result 1000001",
            "visible false: label_smtaudit_ok",
            "visible false: label_smtaudit_no",
            "visible true: label_smtaudit_null",
            "visible false: smtaudit_title,flexpanelap6",
            "enable true: image_smartaudit_f5",
            "visible false: employeeimage,employeename",
            "visible false: ai_buttongroup",
            "visible false: flex_general,flex_predict,flex_idi,flex_fileanalysis",
            "visible false: smtaudit_title,flexpanelap6",
            "text similarbill_1: ",
            "text similarbill_2: ",
            "text similarbill_3: ",
            "enable true: ai_buttongroup"
            ), Host.run(s));
    }

    @Test
    void v2RefreshPredictsUnpassAndFillsParentReturnFields() throws Exception {
        // The v2 layout toggles flex_smartaudit_content instead of ai_buttongroup and the four
        // flex panels. The unpass prediction shows the no label, high risk in red, a red factor
        // icon, a factor_text heading and a shorter predict_text. The parent gets decision item 2
        // and the two withdrawal reasons joined by a semicolon.
        assertEquals(List.of(
            "visible false: label_smtaudit_ok",
            "visible false: label_smtaudit_no",
            "visible true: label_smtaudit_null",
            "visible false: smtaudit_title,flexpanelap6",
            "enable true: image_smartaudit_f5",
            "visible false: employeeimage,employeename",
            "visible false: flex_smartaudit_content",
            "visible false: smtaudit_title,flexpanelap6",
            "text similarbill_1: ",
            "text similarbill_2: ",
            "text similarbill_3: ",
            "enable false: ai_buttongroup",
            "invoke ai.aipredict.ITaskApprovalPredictService.predict [502,\"9002\"]",
            "saved task_approval_result 1000001",
            "setValue similarbill_1_taskid = 406",
            "setValue similarbill_2_taskid = 405",
            "setValue similarbill_3_taskid = 404",
            "setValue smartaudit_text = 3 similar tasks, 1 passed",
            "setValue operationgroupfield = 2",
            "setValue decisionitem = 2",
            "setValue withdrawal = No invoice;Over budget",
            "sendFormAction page-task_approve",
            "setValue similarbill_1_taskid = 406",
            "setValue similarbill_2_taskid = 405",
            "setValue similarbill_3_taskid = 404",
            "setValue smartaudit_text = 3 similar tasks, 1 passed",
            "setValue operationgroupfield = 2",
            "setValue decisionitem = 2",
            "setValue withdrawal = No invoice;Over budget",
            "sendFormAction page-task_approve",
            "visible false: label_smtaudit_ok",
            "visible true: label_smtaudit_no",
            "visible false: label_smtaudit_null",
            "visible true: smtaudit_title,flexpanelap6",
            "enable true: image_smartaudit_f5",
            "visible false: employeeimage,employeename",
            "visible true: flex_smartaudit_content",
            "visible true: flex_general",
            "url risk_icon: /icons/pc/state/risk_high.png",
            "text risk_label: 高风险",
            "updateControlMetadata risk_label {\"fc\":\"#FB2323\"}",
            "url factorentryicon: /icons/pc/state/red_6_6.png",
            "deleteEntryData factoryentry",
            "newEntryRow factoryentry {\"factorentrytext\":\"单据类型：67%\"}",
            "text factor_text: 影响本次预审结果的Top1因素为：\n\n",
            "text predict_text: 本单据为高风险单据，建议审批结果为：不通过。",
            "text similarbill_1: Loan for car",
            "text similarbill_2: Loan for trip",
            "text similarbill_3: Loan for expo",
            "enable true: ai_buttongroup"
            ), Host.runFile(DIR + "smart-approval-result-v2.json"));
    }

    @Test
    void theFactorsOfAHighRiskResultBecomeRowsOfItsOwnEntry() throws Exception {
        // Only the distinct newEntryRow lines are compared, so every row written must be this one:
        // bill type at 75% in factoryentry1, not factoryentry.
        assertEquals(List.of("newEntryRow factoryentry1 {\"factorentrytext1\":\"单据类型：75%\"}"),
            Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/smartApproval/smart-approval-result-factors.json").stream()
                .filter(l -> l.startsWith("newEntryRow")).distinct().collect(java.util.stream.Collectors.toList()));
    }
}
