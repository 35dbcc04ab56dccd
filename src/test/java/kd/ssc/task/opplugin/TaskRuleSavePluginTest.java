/*
 * Runs the task-rule save plug-in over a scenario and then reads the store to see what the save
 * left behind. taskTypes takes the first setting row whose basetype is 1 and lists the task type
 * ids of one of its entries, so a test can check that a setting was cut down to the bill's task
 * types.
 */
package kd.ssc.task.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

/** Saving a business bill: dropped task rows go with their child and subject; settings follow its task types. */
class TaskRuleSavePluginTest {

    private static List<Long> taskTypes(String entity, String entry) {
        // Uses the first row that matches basetype 1.
        DynamicObject setting = Store.find(entity, new QFilter[] {new QFilter("basetype", "=", 1L)}).get(0);
        return setting.getDynamicObjectCollection(entry).stream().map(row -> row.getLong("tasktype.id"))
                .collect(Collectors.toList());
    }

    @Test
    void savesTheBillAndKeepsItsChildrenAndSettingsInStep() throws Exception {
        // TB02 fails validation while bill 1 is saved with its child and settings; its dropped
        // task row takes the subject and then the child with it, and the refused entity makes the
        // result false.
        assertEquals(List.of("validation error TB02: 名称已存在。", "saved task_taskbill 1", "saved task_taskbill_child 301",
                "saved task_dealopinionsopen 601", "saved task_taskquantcoefficient 1000004", "deleted task_tasksubject 502",
                "deleted task_taskbill_child 302", "saved task_billclassify 82", "result save: success false"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/opplugin/task-rule-save-plugin.json"));
        // The kept child 301 has needimage stored as 1 after the save.
        assertEquals("1", Store.byId("task_taskbill_child", 301L).getString("needimage"));
        // Both settings are left holding only task type 401.
        assertEquals(List.of(401L), taskTypes("task_dealopinionsopen", "opiniontypeentry"));
        assertEquals(List.of(401L), taskTypes("task_taskquantcoefficient", "entryentity"));
        // the grandparent classification's task pool does not hold the bill's source bill: cleared
        assertEquals("0", Store.byId("task_billclassify", 82L).getString("enabletaskpool"));
        // The parent classification 81 still has its task pool enabled.
        assertEquals("1", Store.byId("task_billclassify", 81L).getString("enabletaskpool"));
    }
}
