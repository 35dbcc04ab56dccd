/*
 * Runs the intelligent executor on one scenario and checks the order of its effects. First the
 * async-predict flag is set. Then the bill goes to its insight schemes, and an exception record
 * and the insight result are saved. Only after that is the approval prediction called and its
 * result saved.
 */
package kd.ssc.smartApproval.predict;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class IntelligentExecutorTest {

    @Test
    void executeSavesInsightResultThenForecastsTheTask() throws Exception {
        assertEquals(List.of(
            "return setAsyncPredict: null",
            "invoke data.idi.IDISchemaService.executeSchemaNativeByList [er_dailyreimbursebill{id=9001, billno=BX-001, amount=8000, description=Trip},[\"S1\",\"S2\"]]",
            "saved task_recordexcept 1000001",
            "saved task_idischema_result 1000002",
            "invoke ai.aipredict.ITaskApprovalPredictService.predict [501,\"9001\"]",
            "saved task_approval_result 1000003",
            "return execute: null"
            ), Host.runFile("src/test/resources/scenarios/kd/ssc/smartApproval/predict/intelligent-executor.json"));
        // The saved insight result is read back to confirm it recorded a failed check.
        assertEquals("false", Store.rows("task_idischema_result").get(0).getString("ispass"));
        // Joined with spaces, the three fields give the predicted pass flag, the withdrawal ids
        // and the similar task ids, each in the order the prediction stored them.
        assertEquals("0 [\"82\",\"81\"] [\"403\",\"402\",\"401\"]", Store.rows("task_approval_result").get(0).getString("predictpass")
            + " " + Store.rows("task_approval_result").get(0).getString("withdrawal")
            + " " + Store.rows("task_approval_result").get(0).getString("similartask"));
    }
}
