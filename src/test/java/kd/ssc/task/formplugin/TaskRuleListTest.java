/*
 * Drives the task-bill list through one scenario and compares the ordered log, then checks that
 * the run left SSC01 under sscNumber in SscDistributeCache. In the log, effective and uneffective
 * are both cancelled, with uneffective first asking for confirmation. Class adjustment of two
 * bills reports one success and one failure, naming TB42's source bill as out of range. Delete
 * removes subject 71 and child task 61 before bills 41 and 42.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ssc.cache.SscDistributeCache;
import standin.Host;

/** Task bill list: operation checks, the centre handed to imports, par-task bills, logs, class adjustment, cascade delete. */
class TaskRuleListTest {

    @Test
    void listChecksAdjustsTheClassAndDeletesWithTheBillsParts() throws Exception {
        // A change in cascade order or in the adjustment summary text breaks this exact
        // comparison.
        assertEquals(List.of("notification: 请选择一条数据。", "cancelled: operation effective",
                "confirm callback_uneffective: 请确认所有使用共享中心创建任务的在途流程均已结束，如仍有在途流程运行，取消在途使用标记后，"
                        + "可能造成创建任务失败或重复，确定要失效选择的业务单据吗？",
                "cancelled: operation uneffective",
                "showForm task_taskbill {\"isExistParTaskOnProcessing\":\"true\"}",
                "showForm bos_list {\"sscid\":\"100\"} list task_synorglog filters []",
                "showForm bos_templatetreelistf7 {} callback adjustClass list task_billclassify filters [isleaf = true and (ssccenter = 100)]",
                "saved task_taskbill 41", "toolbar itemClick tblrefresh refresh",
                "confirm : 共2条业务单据，调整分类成功1条，失败1条。 TB42：业务单据的来源单据，未在所选业务单据分类的自定义任务池来源单据范围内。\n",
                "confirm delete: 删除当前记录后将无法恢复，请确认是否删除？",
                "deleted task_tasksubject 71", "deleted task_taskbill_child 61", "deleted task_taskbill 41", "deleted task_taskbill 42"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/task-rule-list.json"));
        // the import of details reads the centre of the list
        assertEquals("SSC01", SscDistributeCache.get("sscNumber"));
    }
}
