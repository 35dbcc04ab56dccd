/*
 * Runs the satisfaction-evaluation list plugins from scenario files and compares the logged
 * actions: forms opened, permissions checked, notices and cancelled clicks. Where a list toolbar
 * action is refused, the expected lines end with a cancelled itemClick. The assignment form's
 * refusals only notify.
 */
package kd.ssc.task.satisfactionevaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** The satisfaction-evaluation lists: detail, feedback, dimensions, unsatisfied reasons and their assignment. */
class SatisfactionEvaluationListTest {

    /**
     * Runs one scenario, by file name, from the satisfactionevaluation folder.
     */
    private static List<String> run(String name) throws Exception {
        return Host.runFile("src/test/resources/scenarios/kd/ssc/task/satisfactionevaluation/" + name + ".json");
    }

    @Test
    void billNumberLinkOpensTheBillsEvaluation() throws Exception {
        assertEquals(List.of("showForm som_billevaluate {\"billTypeName\":\"差旅报销单\",\"evaluateStatus\":\"2\","
                + "\"billNo\":\"CLB-0002\",\"billId\":\"9100000000002\",\"entityNumber\":\"er_tripreimbursebill\"}"),
                run("evaluate-detail"));
        // A click on any other field opens nothing.
        assertEquals(List.of(), run("evaluate-detail-other-field"));
    }

    @Test
    void feedbackListShowsManualOverallEvaluationsAndFollowsUpOne() throws Exception {
        // The list shows only entirety rows with autoevaluate 0. The follow-up opens the feedback
        // form with a callback, and its return gives the success notice and a refresh.
        assertEquals(List.of("list filter [evaluativedimension.number = entirety, autoevaluate = 0]: rows [1300000000001]",
                "checkPermission som_evaluatedetail 4S8F03/V1BMU org 100: 1",
                "showForm som_feedbackconfirm {\"evaluateId\":1300000000001,\"billNo\":\"BXD-0001\"} callback feedback_callback",
                "success notification: 回访成功。",
                "invokeOperation refresh"), run("evaluate-feedback"));
        // With two rows selected, the permission check still runs first; then the action is
        // refused and the click cancelled.
        assertEquals(List.of("checkPermission som_evaluatedetail 4S8F03/V1BMU org 100: 1", "notification: 请选择一行数据。",
                "cancelled: itemClick toolbarap"), run("evaluate-feedback-two-selected"));
    }

    @Test
    void presetDimensionKeepsItsControlStrategy() throws Exception {
        assertEquals(List.of("notification: 系统预置的评价维度“entirety”不允许修改管控策略。", "cancelled: itemClick toolbarap"),
                run("evaluative-dimension-list"));
        // With nothing selected, no check or notice is logged.
        assertEquals(List.of(), run("evaluative-dimension-list-nothing-selected"));
    }

    @Test
    void assignAddsOnlyTheMissingReasonDimensionPairs() throws Exception {
        assertEquals(List.of("saved som_unsatisfiedassign_re 1000001", "saved som_unsatisfiedassign_re 1000002",
                "saved som_unsatisfiedassign_re 1000003", "returnDataToParent assignok", "close"), run("unsatisfied-reason-assign"));
        // Four pairs (two dimensions by two reasons) are stored, though only three were saved: one
        // pair existed already and is not added again.
        List<String> pairs = new ArrayList<>();
        for (DynamicObject row : Store.rows("som_unsatisfiedassign_re")) {
            pairs.add(row.getString("evaluativedimension") + "-" + row.getString("unsatisfiedreason"));
        }
        assertEquals(List.of("1300000000011-1400000000001", "1300000000013-1400000000001", "1300000000011-1400000000002",
                "1300000000013-1400000000002"), pairs);
        assertEquals(List.of("notification: 请选择要执行的数据。"), run("unsatisfied-reason-assign-nothing-selected"));
    }

    @Test
    void assignRefusesMoreThanTenEnabledReasonsOnADimension() throws Exception {
        // Ten enabled reasons, R1 to R10 with ids 1400000000001 to 1400000000010, are each already
        // tied to dimension 1300000000011 in centre 100.
        StringBuilder reasons = new StringBuilder();
        StringBuilder relations = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            // Each reason entry starts with a comma because it follows R11 in the array; relations
            // add a comma only from the second one on.
            reasons.append(",{\"id\":").append(1400000000000L + i).append(",\"name\":\"R").append(i).append("\",\"enable\":\"1\"}");
            relations.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"ssccenter\":100,")
                    .append("\"evaluativedimension\":1300000000011,\"unsatisfiedreason\":").append(1400000000000L + i).append('}');
        }
        String scenario = "{\"plugin\":\"kd.ssc.task.satisfactionevaluation.UnsatisfiedReasonAssign\",\"form\":\"som_unsatisfiedassign\","
                + "\"params\":{\"sscId\":\"100\",\"unsatisfiedReasonList\":[1400000000011]},\"selected\":[1300000000011],"
                + "\"data\":{\"som_evaluative_dimension\":[{\"id\":1300000000011,\"name\":\"处理速度\"}],"
                + "\"som_unsatisfied_reason\":[{\"id\":1400000000011,\"name\":\"R11\",\"enable\":\"1\"}" + reasons + "],"
                + "\"som_unsatisfiedassign_re\":[" + relations + "]},\"events\":[[\"click\",\"btn_assign\"]]}";
        // Assigning R11 would give the dimension 11 enabled reasons, above the limit of 10, so
        // only the notice is logged and nothing is saved.
        assertEquals(List.of("notification: 此次评价维度（处理速度）分配后，不满意原因将超过上限（10个），请检查。"), Host.run(scenario));
    }

    @Test
    void reasonListAssignsEnabledReasonsOfTheChosenCentre() throws Exception {
        // The assignment form gets the selected reason ids and the centre id, and its close
        // callback gives the success notice.
        assertEquals(List.of("checkPermission som_unsatisfied_reason 80513208000000ac org 100: 1",
                "showForm som_unsatisfiedassign {\"unsatisfiedReasonList\":[1400000000001,1400000000002],\"sscId\":\"100\"} "
                        + "callback close_back_assign_dimension",
                "success notification: 分配成功。"), run("unsatisfied-reason-list"));
        // A disabled reason in the selection refuses the assignment.
        assertEquals(List.of("checkPermission som_unsatisfied_reason 80513208000000ac org 100: 1",
                "notification: 所选数据包含“禁用”状态，不能进行分配操作，请先启用数据。", "cancelled: itemClick toolbarap"),
                run("unsatisfied-reason-list-disabled-selected"));
    }
}
