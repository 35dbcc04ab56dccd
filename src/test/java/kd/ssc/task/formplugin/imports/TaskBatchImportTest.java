package kd.ssc.task.formplugin.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ssc.cache.SscDistributeCache;
import standin.Host;

/** Batch import: only bills of the centre the list was opened for are saved; saved rules are synchronised. */
class TaskBatchImportTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/imports/task-batch-import.json";

    @Test
    void taskImportKeepsTheBillsOfTheCurrentCentre() throws Exception {
        // The header is the same in both runs; only the cached centre number decides which rows
        // save.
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
            // The cache is shared between tests, so the entry is removed even when the assertion
            // fails.
            SscDistributeCache.remove("sscNumber");
        }
    }
}
