/*
 * Runs the task-type edit scenario as stored, then as a new record of a type-1 centre, then the
 * import scenario, comparing ordered log lines each time.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Task type: its task properties follow the centre's type, a used type is locked, imports check duplicates and the centre. */
class TaskTypeFormTest {

    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/";

    @Test
    void formOffersThePropertiesOfTheCentreAndLocksAUsedType() throws Exception {
        // As stored, qualityjudge offers 0 and 4, number, orgfield and qualityjudge are locked,
        // and tasklevel is cleared.
        assertEquals(List.of("comboItems qualityjudge: [0=审单任务, 4=办理任务]", "enable false: number,orgfield",
                "enable false: qualityjudge", "setValue tasklevel =  "), Host.runFile(DIR + "task-type.json"));
        JSONObject s = Host.readFile(DIR + "task-type.json");
        // ADDNEW status, business type 1 and no task_taskbill_child rows describe a fresh type of
        // a non-HR centre. No lock lines appear, and the combo offers 0 and 1 instead.
        s.put("status", "ADDNEW");
        s.getJSONObject("data").getJSONArray("ssc_dutymanage").getJSONObject(0).put("sscbusinesstype", "1");
        s.getJSONObject("data").remove("task_taskbill_child");
        // Both events are set so that new-data defaults are applied before binding.
        s.put("events", List.of(List.of("afterCreateNewData"), List.of("afterBindData")));
        assertEquals(List.of("comboItems qualityjudge: [0=审单任务, 1=质检任务]"), Host.run(s));
    }

    @Test
    void importRefusesDuplicatesAndPropertiesTheCentreDoesNotHold() throws Exception {
        // Row 1 is logged, has tasklevel cleared and is saved as 1000001. Row 2 repeats TT01
        // within the file. Row 3 asks for a quality-check type in an HR centre, and row 4 asks for
        // a handling task in a non-HR centre.
        assertEquals(List.of("import task_tasktype: type new, key number, locked [], override keys [id, number, name]",
                "import row 1: {\"number\":\"TT01\",\"name\":{\"zh_CN\":\"审单\"},\"orgfield\":{\"number\":\"SSC02\",\"name\":\"FI Centre\"},"
                        + "\"qualityjudge\":\"1\",\"tasklevel\":\"A\"}",
                "setValue tasklevel = ", "saved task_tasktype 1000001",
                "import row 2 cancelled: 引入文件中“number”为“TT01”的数据重复。",
                "import row 3 cancelled: HR Centre：人力共享任务中心，不支持质检任务。",
                "import row 4 cancelled: FI Centre：非人力共享任务中心，不支持“办理任务”。"), Host.runFile(DIR + "task-type-import.json"));
    }
}
