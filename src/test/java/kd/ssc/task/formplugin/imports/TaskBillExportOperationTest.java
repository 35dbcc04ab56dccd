/*
 * Checks the task bill list export in two scenarios. With the export right, the count of bills is
 * confirmed before the export progress form opens, and the permission is checked again after the
 * confirmation. With no selection and no export-all option, a notice is shown instead.
 */
package kd.ssc.task.formplugin.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Export of the task bill list: with nothing selected the whole list goes out after a confirmation. */
class TaskBillExportOperationTest {

    @Test
    void exportsTheWholeListAfterConfirmation() throws Exception {
        // The permission check runs before the confirmation and again when it is answered.
        assertEquals(List.of("checkPermission task_taskbill4impt exportlist org 0: 1",
                "confirm ExportListConfirmCallBack: 当前操作将导出2张“task_taskbill4impt”，确定导出？",
                "checkPermission task_taskbill4impt exportlist org 0: 1",
                "showForm bos_exportdataprogress {\"entitynumber\":\"task_taskbill4impt\",\"entityname\":\"task_taskbill4impt\","
                        + "\"templateId\":\"1465052565409675264\",\"fillparent\":\"false\",\"byList\":\"true\","
                        + "\"billViewExport\":false,\"EXPORT_LIST_TYPE\":\"IMPT\"}"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/imports/task-bill-export.json"));
    }

    @Test
    void nothingSelectedAndNoExportAllOptionExportsNothing() throws Exception {
        // The permission check still passes; the no-data notice takes the place of the
        // confirmation.
        assertEquals(List.of("checkPermission task_taskbill4impt exportlist org 0: 1", "notification: 暂无数据可以导出。"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/imports/task-bill-export-nothing-to-export.json"));
    }
}
