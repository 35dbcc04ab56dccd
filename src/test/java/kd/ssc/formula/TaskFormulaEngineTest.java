package kd.ssc.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class TaskFormulaEngineTest {

    @Test
    void headRuleIsDecidedByTheFormulaOnEachBillsValues() throws Exception {
        // amount >= 1000 and org.number = "SSC01": bill 1001 (1500) meets it, bill 1002 (800) does not
        assertEquals(List.of("return fastMatchByEngine: true", "return fastMatchByEngine: false"),
            Host.runFile("src/test/resources/scenarios/i7/task-formula-engine.json"));
    }
}
