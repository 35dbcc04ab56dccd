package kd.ssc.task.formplugin.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ssc.cache.SscDistributeCache;
import standin.Host;

/**
 * Batch import: only bills of the centre the list was opened for are saved; saved rules are synchronised; a task bill
 * that cannot be built fails its own row only.
 */
class TaskBatchImportTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/imports/task-batch-import.json";
    private static final String BILL_FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/imports/task-bill-import.json";

    @Test
    void taskImportKeepsTheBillsOfTheCurrentCentre() throws Exception {
        String head = "import task_disrule: type new, key number, locked [], override keys [id, number, name]";
        String row1 = "import row 1: {\"number\":\"DR01\",\"name\":\"Rule one\",\"ssccenter\":{\"number\":\"SSC1\"}}";
        String row2 = "import row 2: {\"number\":\"DR02\",\"name\":\"Rule two\",\"ssccenter\":{\"number\":\"SSC2\"}}";
        assertEquals(List.of(head, row1, "import row 1 failed: 共享中心“SSC1”不是当前引入的共享中心。", row2,
            "import row 2 failed: 共享中心“SSC2”不是当前引入的共享中心。"), Host.runFile(FILE));
        // the task list opened for centre SSC1 keeps its number in the cache
        SscDistributeCache.put("sscNumber", "SSC1");
        try {
            assertEquals(List.of(head, row1, "saved task_disrule 1000001", row2, "import row 2 failed: 共享中心“SSC2”不是当前引入的共享中心。"),
                Host.runFile(FILE));
        } finally {
            SscDistributeCache.remove("sscNumber");
        }
    }

    @Test
    void aTaskBillThatCannotBeBuiltFailsItsRowAndTheNextRowIsStillSavedAsATaskBill() throws Exception {
        // both rows pass the checks; row 1's "issame" cell is not a yes/no value, which only building its task bill reads
        List<String> lines = Host.runFile(BILL_FILE);
        lines.removeIf(line -> line.matches("import row \\d+: \\{.*"));
        assertEquals(List.of("import task_taskbill4impt: type new, key number, locked [], override keys [id, number, name]",
            "saved task_taskbill4impt 1000001", "deleted task_taskbill4impt 1000001",
            "import row 1 failed: can not cast to boolean, value : 是",
            "saved task_taskbill4impt 1000007", "deleted task_taskbill4impt 1000007",
            "executeOperate save task_taskbill_child [1000012] null", "saved task_taskbill_child 1000012",
            "executeOperate save task_taskbill [1000011] null", "saved task_taskbill 1000011"), lines);
    }
}
