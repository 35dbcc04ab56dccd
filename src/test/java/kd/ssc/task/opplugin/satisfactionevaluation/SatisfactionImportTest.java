/*
 * Runs three import plug-ins over imported rows and checks, line by line, how each one sets up the
 * import and what each row looks like when it is saved. The first line of a run names the import
 * type, key field, locked fields and override keys, and each row line shows the row as the plug-in
 * leaves it. The feedback plug-ins stamp rows with the current time, so unstamped masks that value
 * before comparing. A test then reads the store to see which rows were added, updated or left
 * alone.
 */
package kd.ssc.task.opplugin.satisfactionevaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** The three import plug-ins, each over imported rows, one of them with a mistake the code deals with. */
class SatisfactionImportTest {

    /**
     * Every scenario of this suite is in one folder; the name is the file name without .json.
     */
    private static List<String> run(String name) throws Exception {
        return Host.runFile("src/test/resources/scenarios/kd/ssc/task/opplugin/satisfactionevaluation/" + name + ".json");
    }

    /** The lines of a run, each row's feedback time stamp (now) shown as T. */
    private static List<String> unstamped(String name) throws Exception {
        // Replaces the run of digits after "feedbacktime": with T, so "feedbacktime":12345 becomes
        // "feedbacktime":T; a time written in any other form would not be masked.
        return run(name).stream().map(l -> l.replaceAll("\"feedbacktime\":\\d+", "\"feedbacktime\":T")).collect(Collectors.toList());
    }

    @Test
    void feedbackImportStampsTheUserAndDropsTheFilesBillNo() throws Exception {
        // A new-type import keyed on number; each row gains the importing user, looked up by id,
        // and a feedback time.
        assertEquals(List.of("import som_evaluatedetail: type new, key number, locked [], override keys [id, number, name]",
                "import row 1: {\"number\":\"ED-001\",\"feedback\":\"已电话回访，问题已解决\",\"feedbackuser\":{\"id\":\"1001\",\"importprop\":\"id\"},"
                + "\"feedbacktime\":T}",
                "saved som_evaluatedetail 1000001",
                "import row 2: {\"number\":\"ED-002\",\"feedback\":\"已邮件回访\",\"feedbackuser\":{\"id\":\"1001\",\"importprop\":\"id\"},"
                + "\"feedbacktime\":T}",
                "saved som_evaluatedetail 1000002"), unstamped("feedback-import"));
        DynamicObject second = Store.byId("som_evaluatedetail", 1000002L);
        assertEquals("1001", second.getString("feedbackuser.id"));
        // The bill number from the file is not on the saved row.
        assertNull(second.get("billno"));
    }

    @Test
    void feedbackSetImportOverwritesByIdOnly() throws Exception {
        // An override import keyed on id, with two fields locked; rows update stored evaluations 1
        // and 2 instead of adding new ones.
        assertEquals(List.of("import som_evaluatedetail: type override, key id, locked [radiofield, radiofield2], override keys [id]",
                "import row 1: {\"id\":1,\"feedback\":\"已电话回访，问题已解决\",\"feedbackuser\":{\"id\":\"1001\",\"importprop\":\"id\"},"
                + "\"feedbacktime\":T}",
                "saved som_evaluatedetail 1",
                "import row 2: {\"id\":2,\"feedback\":\"已邮件回访\",\"feedbackuser\":{\"id\":\"1001\",\"importprop\":\"id\"},"
                + "\"feedbacktime\":T}",
                "saved som_evaluatedetail 2"), unstamped("feedback-set-import"));
        // Still two rows, so nothing was added.
        assertEquals(2, Store.rows("som_evaluatedetail").size());
        DynamicObject second = Store.byId("som_evaluatedetail", 2L);
        assertEquals("已邮件回访", second.getString("feedback"));
        // billno, which the rows do not carry, keeps its stored value.
        assertEquals("EV-002", second.getString("billno"));
    }

    @Test
    void noUpdateImportLeavesStoredRowsAlone() throws Exception {
        // Row 3's number R01 is already stored, so that row is left out and never saved.
        assertEquals(List.of(
                "import som_unsatisfied_reason: type new, key number, locked [radiofield1, radiofield2], override keys [id, number, name]",
                "import row 1: {\"number\":\"R02\",\"name\":\"态度不好\"}", "saved som_unsatisfied_reason 1000001",
                "import row 2: {\"number\":\"R03\",\"name\":\"解释不清\"}", "saved som_unsatisfied_reason 1000002",
                "import row 3: {\"number\":\"R01\",\"name\":\"处理太慢（改）\"}", "import row 3 left out: number already stored"),
                run("no-update-import"));
        // The stored reason keeps its old name.
        assertEquals("处理太慢", Store.byId("som_unsatisfied_reason", 1L).getString("name"));
    }
}
