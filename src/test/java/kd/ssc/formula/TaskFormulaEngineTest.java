/*
 * Checks that fastMatchByEngine answers for each bill from the rule formula in each scenario file,
 * comparing the returned lines in order.
 */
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
            Host.runFile("src/test/resources/scenarios/kd/ssc/formula/task-formula-engine.json"));
    }

    @Test
    void headAndEntryRuleMatchesTheBillWithTheApplierAndAnEntryRowOverTheAmount() throws Exception {
        // applier.number = "U301" and expenseentryentity.expenseamount >= "500" (then > "500"): only 7701 (U301, a row of 900)
        List<String> expected = List.of("return fastMatchByEngine: true", "return fastMatchByEngine: false",
            "return fastMatchByEngine: false");
        String path = "src/test/resources/scenarios/kd/ssc/formula/formula-head-and-entry.json";
        assertEquals(expected, Host.runFile(path));
        // Runs the same scenario again with each quoted ">=" value changed to ">", and the answers
        // must stay the same; 7701's row of 900 is above 500 either way.
        assertEquals(expected, Host.run(Host.readFile(path).toJSONString().replace("\">=\"", "\">\"")));
    }
}
