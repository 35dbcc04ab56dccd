/*
 * Replays the credit-board configuration scenario and checks its whole action log. The bill-type
 * picker leaves out the already configured type 6. The field chosen in the property tree is copied
 * into three values, and a field deeper than two levels is refused. The saved configuration is
 * then published as two queue messages.
 */
package kd.ssc.task.formplugin.board;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Credit board field: bill types not yet configured, a base-data field of at most two levels, saved fields published page by page. */
class CreditBoardConfigTest {

    @Test
    void configPicksABillFieldAndPublishesTheUpdateInPages() throws Exception {
        // Template for one queued message: the first %d completes the message id, the next two are
        // the page index and page size.
        String publish = "publish ssc/kd.ssc.task.ssc_creditboard_queue 100000%d: {\"billTypeNumber\":\"er_tripreimbursebill\","
                + "\"fieldEntityNumber\":\"bos_user\",\"fieldName\":\"Traveler\",\"fieldNumber\":\"expenseentryentity.traveler\","
                + "\"pageIndex\":%d,\"pageSize\":%d,\"sscId\":100}";
        // Example: message 1000001 carries page 0 with size 2, and message 1000002 carries page 1
        // with size 1.
        assertEquals(List.of("f7 billtype bos_entityobject {} filters [modeltype = BillFormModel, id not in [6]]",
                "showForm task_proptree {\"entityKey\":\"er_tripreimbursebill\",\"entityName\":\"Trip\",\"fieldconfiguration\":\"80\"}"
                        + " callback propertyTree",
                "setValue fieldentitynumber = bos_user", "setValue fieldname = Traveler", "setValue fieldnumber = expenseentryentity.traveler",
                "notification: 只能选择二级以内的属性。", String.format(publish, 1, 0, 2), String.format(publish, 2, 1, 1)),
            Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/board/credit-board-config.json"));
    }
}
