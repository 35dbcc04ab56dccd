package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Smart panel of the approval page: the bill goes to the insight schemes of its task, or the panel hides without any. */
class TaskSmartPanelFormTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/task-smart-panel.json";

    @Test
    void billIsSentToTheSchemesOfItsTaskType() throws Exception {
        // Schemes 501 and 502 of the task's type receive bill 901 with needAiTips false and
        // refresh false. Afterwards flex_idi is hidden.
        assertEquals(List.of("idi sendInvoke 901 schemes [501, 502] params {\"needAiTips\":false} refresh false",
                "visible false: flex_idi"), Host.runFile(FILE));
    }

    @Test
    void panelHidesWhenTheTaskHasNoScheme() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Task type 8 has no scheme in the data, so nothing is sent and both smart tabs hide.
        s.getJSONObject("params").put("tasktypeid", 8);
        s.put("events", List.of(List.of("afterBindData")));
        assertEquals(List.of("visible false: tabpageap_advappscheme", "visible false: flex_smartaudit"), Host.run(s));
    }
}
