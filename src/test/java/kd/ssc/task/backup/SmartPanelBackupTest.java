package kd.ssc.task.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** The old smart panel of the approval page: the bill sent to the task type's insight schemes, or the tabs hidden without one. */
class SmartPanelBackupTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/backup/smart-panel-backup.json";

    @Test
    void theBillGoesToTheSchemesOfItsTaskType() throws Exception {
        // The scenario's task type has schemes 61 and 62, and the bill is sent to both. flex_idi
        // is hidden in either case.
        assertEquals(List.of("idi sendInvoke 501 schemes [61, 62]", "visible false: flex_idi"), Host.runFile(FILE));
    }

    @Test
    void withoutSchemesTheTabsAreHidden() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Task type 5 has no scheme, so the scheme tab and smart audit are hidden as well.
        s.getJSONObject("params").put("tasktypeid", 5);
        assertEquals(List.of("visible false: tabpageap_advappscheme", "visible false: flex_smartaudit", "visible false: flex_idi"),
                Host.run(s));
    }
}
