/*
 * Runs the bill-classification form scenario and variants of it. The file's own events show a new
 * record taking centre 100 with its pool cleared, and both pickers filtered. The variants replace
 * the events with a save click or a parent pick, and edit the data so that each refusal path is
 * reached.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Bill classification form: a new one takes its centre, saving checks the parent's bills and source bills, the pickers are scoped. */
class BillClassifyFormTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/bill-classify.json";

    @Test
    void saveClearsThePoolAndPickersAreScopedToTheCentre() throws Exception {
        // The parent picker is limited to centre 100, and the pool picker to pool id 31.
        assertEquals(List.of("setValue ssccenter = 100", "setValue taskpool = null",
                "f7 parent task_billclassify {} filters [ssccenter = 100]",
                "f7 taskpool task_querylistpool {} filters [id in [31]]"), Host.runFile(FILE));
    }

    @Test
    void saveIsRefusedWhenTheParentHasBillsOrLacksASourceBill() throws Exception {
        JSONObject s = Host.readFile(FILE);
        s.put("events", List.of(List.of("beforeItemClick", "bar_save", "tbmain")));
        s.getJSONObject("model").put("ssccenter", 100);
        // Removing the second source bill of the parent's pool means its sources miss a bill of
        // the current classification. Save is cancelled with that notice.
        s.getJSONObject("data").getJSONArray("task_querylistpool").getJSONObject(0).getJSONArray("bill_new").remove(1);
        assertEquals(List.of("notification: 上级分类的自定义任务池的来源单据，未包含当前业务单据分类下所有业务单据的来源单据。",
                "cancelled: beforeItemClick tbmain"), Host.run(s));
        // Giving the bill group 5 means the parent already holds bills. Only that notice shows,
        // even though the source bill is still missing.
        s.getJSONObject("data").getJSONArray("task_taskbill").getJSONObject(0).put("group", JSONObject.parseObject("{\"id\": 5}"));
        assertEquals(List.of("notification: 您选择的上级分类已存在业务单据，请重新选择。", "cancelled: beforeItemClick tbmain"),
                Host.run(s));
    }

    @Test
    void parentPickerNeedsTheCentre() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Without params the form has no centre, so the parent pick is cancelled with a notice.
        s.remove("params");
        s.put("events", List.of(List.of("beforeF7Select", "parent")));
        assertEquals(List.of("notification: please write the ssccenter first", "cancelled: beforeF7Select parent"),
                Host.run(s));
    }
}
