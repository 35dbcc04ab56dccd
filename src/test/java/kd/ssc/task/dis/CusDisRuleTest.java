/*
 * Replays one scenario and compares the built rule list as JSON. R2 (priority 1) comes before R1
 * (priority 2) even though its id is larger. R1's group entry 701 is still listed, with enable
 * false. getMatchGroup answers -1 in this scenario.
 */
package kd.ssc.task.dis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The custom distribution rules read from the store: enabled ones only, by priority, with their bill and group entries. */
class CusDisRuleTest {

    @Test
    void buildsTheEnabledRulesInPriorityOrder() throws Exception {
        assertEquals(List.of("return prepareData: null", "return getCusDisRuleList: [{\"billTypeCusFilterList\":[],\"id\":502,"
                + "\"number\":\"R2\",\"orgSetUserGroupPojoList\":[{\"enable\":true,\"group\":702,\"orgSet\":[300]}],\"priority\":1,"
                + "\"sscId\":100,\"taskTypeId\":11},{\"billTypeCusFilterList\":[{\"applycreditleveljoson\":\"\",\"billSys\":\"EAS\","
                + "\"billType\":20,\"filterrulejson\":\"{\\\"filterRow\\\":[]}\"}],\"id\":501,\"number\":\"R1\",\"orgSetUserGroupPojoList\":"
                + "[{\"enable\":true,\"group\":700,\"orgSet\":[300,301]},{\"enable\":false,\"group\":701,\"orgSet\":[302]}],\"priority\":2,"
                + "\"sscId\":100,\"taskTypeId\":10}]", "return getMatchGroup: -1"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/dis/cus-dis-rule.json"));
    }
}
