/*
 * Each test passes a scenario name to run, which loads the matching JSON file through Host and
 * returns the ordered log lines the plugins produced. assertEquals compares whole lists, so any
 * missing, extra or reordered line fails a test. The knowledge-area test is the exception: it pins
 * only the first two lines, two line counts and the last three lines.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Task-centre lists: parameter control, the permission gates of three lists, quality pending, knowledge area init. */
class TaskListPluginsListTest {

    /**
     * Only the base name is passed in, so the name must match a JSON file in the formplugin
     * scenarios folder.
     */
    private static List<String> run(String name) throws Exception {
        return Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/" + name + ".json");
    }

    @Test
    void paramControlListShowsVisibleParamsAndEditsTheClickedOne() throws Exception {
        // Here the filter keeps rows with isshow = 1 (rows 5 and 6) and row 5 opens for edit.
        // After the savetaskparam callback the list clears its selection and refreshes, then an
        // empty form opens to add a new parameter.
        assertEquals(List.of("list filter [isshow = 1]: rows [5, 6]",
                "showForm task_paramcontrol {\"id\":5} callback savetaskparam",
                "list clearSelection billlistap",
                "list refresh billlistap",
                "showForm task_paramcontrol {} callback savetaskparam"), run("task-param-control"));
        // With two rows selected, editing is refused with a notice to select one record, and this
        // scenario's filter is empty.
        assertEquals(List.of("list filter []: rows [5, 6]", "notification: 请选择一条数据。"),
                run("task-param-control-two-selected"));
    }

    @Test
    void listsOpenOnlyWithTheirPermissionItem() throws Exception {
        // Each list calls checkPermission with its own entity. A result of 1 lets the open go on
        // with no further line, while 0 cancels the open with a message naming the list and the
        // missing right.
        assertEquals(List.of("checkPermission ssc_apply_condition 4EC/9XMV8SZN org 0: 1"), run("condition-distribution"));
        assertEquals(List.of("checkPermission ssc_apply_condition 4EC/9XMV8SZN org 0: 0",
                "cancelled: open 无“适用条件”的“引用查询”权限，请联系管理员。"), run("condition-distribution-no-permission"));
        assertEquals(List.of("checkPermission ssc_condition_field 494S0XWCRJEQ org 0: 1"), run("condition-mapping"));
        assertEquals(List.of("checkPermission ssc_condition_field 494S0XWCRJEQ org 0: 0",
                "cancelled: open 无“条件字段”的“字段映射”权限，请联系管理员。"), run("condition-mapping-no-permission"));
        assertEquals(List.of("checkPermission task_smart_algomanagement 0K6+MBJG6TZL org 0: 1"), run("smart-quality-model-init"));
        assertEquals(List.of("checkPermission task_smart_algomanagement 0K6+MBJG6TZL org 0: 0",
                "cancelled: open 无“智能质检算法管理”的“初始化”权限，请联系管理员。"), run("smart-quality-model-init-no-permission"));
    }

    @Test
    void qualityPendingListAddsNothingOfItsOwn() throws Exception {
        // Only the plain list filter and the opening of row 2 are logged.
        assertEquals(List.of("list filter []: rows [1, 2]", "showBill task_qualitypending 2"), run("quality-approval-pending"));
    }

    @Test
    void knowledgeInitSavesTheSeedAreasAndSubjectsOnce() throws Exception {
        // The save lines between the first two and the last three are checked only by count, so
        // their order is free.
        List<String> lines = run("area-init");
        assertEquals("filter container newFilter false", lines.get(0));
        // All nine seed areas, ids 1000001 to 1000009, go through one save operation under appId
        // som, and the area count below must match these nine.
        assertEquals("executeOperate save som_knowledge_area [1000001, 1000002, 1000003, 1000004, 1000005, 1000006, 1000007, "
                + "1000008, 1000009] {appId=som}", lines.get(1));
        assertEquals(9, lines.stream().filter(l -> l.startsWith("saved som_knowledge_area")).count());
        // Changing the seed subjects in the scenario changes this count of 96.
        assertEquals(96, lines.stream().filter(l -> l.startsWith("saved som_knowledge_info")).count());
        // After the saves, the use range is refreshed for centre 100, then the list is refreshed,
        // then the success notice shows.
        assertEquals(List.of("refreshBaseDataUseRange som_knowledge_area [100]", "list refresh",
                "success notification: 知识库初始化成功。"), lines.subList(lines.size() - 3, lines.size()));
        // When the centre already holds data, initialisation is refused with a single notice. When
        // no centre can be read it ends in an error notice. Neither run logs any save.
        assertEquals(List.of("notification: 当前共享中心下已存在数据，不允许初始化。"), run("area-init-existing-data"));
        assertEquals(List.of("error notification: 获取共享中心异常，请联系管理员。"), run("area-init-no-center"));
    }
}
