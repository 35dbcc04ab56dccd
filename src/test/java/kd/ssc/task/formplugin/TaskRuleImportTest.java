package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Task bill import: rows of the importing centre are checked for duplicates in the file and the centre, and their source bill. */
class TaskRuleImportTest {

    @Test
    void rowsWithTakenNumbersNamesOrNoSourceBillAreRefused() throws Exception {
        // A row's messages are joined by spaces. Row 2 repeats TB41 from row 1, so the in-file
        // duplicate message comes first, ahead of the centre checks. Row 3 names the missing field
        // bindbill_new.
        assertEquals(List.of("import task_taskbill4impt: type new, key number, locked [], override keys [id, number, name]",
                "import row 1 cancelled: TB41：该编号已存在 er_dailyloanbill：来源单据不存在",
                "import row 2 cancelled: 引入文件中“number”为“TB41”的数据重复。 TB41：该编号已存在 er_tripreimbursebill：来源单据不存在",
                "import row 3 cancelled: Expense claim：该名称已存在 请填写来源单据字段“bindbill_new”。",
                // a row without a centre, and one without a name, are checked as the others
                "import row 4 cancelled: er_dailyloanbill：来源单据不存在",
                "import row 5 cancelled: er_tripreimbursebill：来源单据不存在"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/task-rule-import.json"));
    }
}
