/*
 * Runs each satisfaction-evaluation validator over a batch holding one bad entity, then runs the
 * operation plug-ins that add those validators and reads the store to see what they wrote. The
 * plug-in tests show that an entity refused by its validator is skipped while the rest of the
 * batch is still saved, deleted, enabled or disabled. Each of these runs ends with an operation
 * result of success false, because one entity was refused. After a plug-in run, Store is read to
 * check the rows themselves.
 */
package kd.ssc.task.opplugin.satisfactionevaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** The satisfaction-evaluation validators and the operation plug-ins that add them, each batch with one mistaken entity. */
class SatisfactionEvaluationOpTest {

    /**
     * Every scenario of this suite is in one folder; the name is the file name without .json.
     */
    private static List<String> run(String name) throws Exception {
        return Host.runFile("src/test/resources/scenarios/kd/ssc/task/opplugin/satisfactionevaluation/" + name + ".json");
    }

    @Test
    void saveValidatorRejectsADuplicateCode() throws Exception {
        // Save errors are keyed by code, so the valid list holds codes rather than ids.
        assertEquals(List.of("validation error D01: 编码“D01”已存在。", "valid [D02, D03]"),
                run("evaluative-dimension-save-validator"));
    }

    @Test
    void deleteValidatorKeepsPresetDimensions() throws Exception {
        // Dimension 1 is preset and cannot be deleted; 2 and 3 can.
        assertEquals(List.of("validation error 1: “D01”为系统预置的评价维度，不能刪除。", "valid [2, 3]"),
                run("evaluative-dimension-delete-validator"));
    }

    @Test
    void disableValidatorKeepsPresetDimensions() throws Exception {
        // Dimension 1 is preset and cannot be disabled.
        assertEquals(List.of("validation error 1: 预置评价维度不能被禁用。", "valid [2, 3]"),
                run("evaluative-dimension-disable-validator"));
    }

    @Test
    void enableValidatorCountsTheBatchAgainstTheLimit() throws Exception {
        // limit 4, two enabled in org 100 (the one of org 200 does not count): the third of the batch is one too many
        assertEquals(List.of("validation error 5: 一个共享中心下最多4个维度。", "valid [3, 4]"),
                run("evaluative-dimension-enable-validator"));
    }

    @Test
    void unsatisfiedReasonSaveValidatorRejectsADuplicateName() throws Exception {
        // R04 repeats a stored name.
        assertEquals(List.of("validation error R04: 名称“处理太慢”已存在。", "valid [R02, R03]"),
                run("unsatisfied-reason-save-validator"));
    }

    @Test
    void unsatisfiedReasonDeleteValidatorKeepsPresetReasons() throws Exception {
        // Reason 1 is preset and cannot be deleted.
        assertEquals(List.of("validation error 1: 预置的不满意原因“R01”，不能删除。", "valid [2, 3]"),
                run("unsatisfied-reason-delete-validator"));
    }

    @Test
    void savePluginSavesOnlyTheValidDimensions() throws Exception {
        // D01 is refused, and the two new dimensions are saved under fresh ids starting at
        // 1000001.
        assertEquals(List.of("validation error D01: 编码“D01”已存在。", "saved som_evaluative_dimension 1000001",
                "saved som_evaluative_dimension 1000002", "result save: success false"), run("evaluative-dimension-save-plugin"));
        assertEquals("服务态度", Store.byId("som_evaluative_dimension", 1000001L).getString("name"));
        // Stored dimension 1 still holds its own name after the save.
        assertEquals("响应速度", Store.byId("som_evaluative_dimension", 1L).getString("name"));
    }

    @Test
    void deletePluginDeletesAllButThePreset() throws Exception {
        // Dimensions 2 and 3 are deleted, while preset 1 is kept.
        assertEquals(List.of("validation error 1: “D01”为系统预置的评价维度，不能刪除。", "deleted som_evaluative_dimension 2",
                "deleted som_evaluative_dimension 3", "result delete: success false"), run("evaluative-dimension-delete-plugin"));
        // Only the preset row remains.
        assertEquals(1, Store.rows("som_evaluative_dimension").size());
    }

    @Test
    void enablePluginEnablesUpToTheLimit() throws Exception {
        // Dimensions 3 and 4 are enabled, and 5 is refused as one over the limit.
        assertEquals(List.of("validation error 5: 一个共享中心下最多4个维度。", "saved som_evaluative_dimension 3",
                "saved som_evaluative_dimension 4", "result enable: success false"), run("evaluative-dimension-enable-plugin"));
        assertEquals("1", Store.byId("som_evaluative_dimension", 4L).getString("enable"));
        // The refused dimension 5 stays at 0.
        assertEquals("0", Store.byId("som_evaluative_dimension", 5L).getString("enable"));
    }

    @Test
    void disablePluginDisablesAllButThePreset() throws Exception {
        assertEquals(List.of("validation error 1: 预置评价维度不能被禁用。", "saved som_evaluative_dimension 2",
                "saved som_evaluative_dimension 3", "result disable: success false"), run("evaluative-dimension-disable-plugin"));
        // Dimension 3 is now stored as disabled.
        assertEquals("0", Store.byId("som_evaluative_dimension", 3L).getString("enable"));
        // The preset is left untouched and still has no enable value at all.
        assertNull(Store.byId("som_evaluative_dimension", 1L).get("enable"));
    }

    @Test
    void unsatisfiedReasonSavePluginSavesOnlyTheNewNames() throws Exception {
        // R04 repeats a stored name and is skipped, while the other two reasons are added under
        // new ids.
        assertEquals(List.of("validation error R04: 名称“处理太慢”已存在。", "saved som_unsatisfied_reason 1000001",
                "saved som_unsatisfied_reason 1000002", "result save: success false"), run("unsatisfied-reason-save-plugin"));
        // Three reasons: the stored one plus the two new.
        assertEquals(3, Store.rows("som_unsatisfied_reason").size());
        assertEquals("解释不清", Store.byId("som_unsatisfied_reason", 1000002L).getString("name"));
    }

    @Test
    void unsatisfiedReasonDeletePluginDeletesAllButThePreset() throws Exception {
        // Reasons 2 and 3 are deleted, while preset 1 is kept.
        assertEquals(List.of("validation error 1: 预置的不满意原因“R01”，不能删除。", "deleted som_unsatisfied_reason 2",
                "deleted som_unsatisfied_reason 3", "result delete: success false"), run("unsatisfied-reason-delete-plugin"));
    }
}
