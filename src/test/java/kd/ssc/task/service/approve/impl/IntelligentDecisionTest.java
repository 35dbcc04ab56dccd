/*
 * Runs the intelligent-decision scenario once, then checks the log Host.runFile returns in order
 * and the exception row that Store holds afterwards. Bill 1001 returns score 100 with sucess true.
 * Bill 1002 returns score 0, its errorInfo lists the failed items, and a task_recordexcept row is
 * saved before its result. The third call logs a null result.
 */
package kd.ssc.task.service.approve.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class IntelligentDecisionTest {

    @Test
    void passingBillSucceedsFailingBillNamesItsItemsAndIsRecordedMissingBillGivesNothing() throws Exception {
        // Shared prefix of the logged schema call; each bill's fields and the schema list
        // ["S1","S2"] follow it.
        String invoke = "invoke data.idi.IDISchemaService.executeSchemaNativeByList [er_dailyreimbursebill{id=";
        assertEquals(List.of(invoke + "1001, amount=1200, description=出差},[\"S1\",\"S2\"]]",
            "return decisionAnalysis: {\"errorInfo\":\"\",\"score\":100,\"status\":\"success\",\"sucess\":true}",
            invoke + "1002, amount=8000, description=},[\"S1\",\"S2\"]]",
            "saved task_recordexcept 1000001",
            "return decisionAnalysis: {\"errorInfo\":\"金额,事由\",\"score\":0,\"status\":\"success\",\"sucess\":false}",
            "return decisionAnalysis: null"),
            Host.runFile("src/test/resources/scenarios/kd/ssc/task/service/approve/impl/intelligent-decision.json"));
        // The first task_recordexcept row is the one saved for bill 1002, logged as id 1000001.
        DynamicObject record = Store.rows("task_recordexcept").get(0);
        // The errormsg carries the task id, the bill id and the schema list, after the appid.
        assertEquals("ssc_intelligentDecision taskId = 2, billId = 1002, schemaList = [S1, S2]",
            record.getString("appid") + " " + record.getString("errormsg"));
    }
}
