/*
 * Runs the achievement-target save validator and the calculation-factor delete validator over
 * their scenario files, checking that each batch rejects only its bad entities.
 */
package kd.ssc.task.opplugin.achieve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Achievement targets: the save checks their formula's factors; a factor in a formula cannot be deleted. */
class AchieveTargetValidatorsTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/opplugin/achieve/";

    @Test
    void saveValidatorChecksScoringAndTheFormulasFactors() throws Exception {
        // Target 2 lacks a scoring method; target 3 has two faulty factors, each reported as its
        // own error: one lacks the shared center parameter, the other does not exist.
        assertEquals(List.of("validation error 2: 未填写“评分方式”。",
                "validation error 3: 计算因子“单据数”未维护“共享中心”参数，请修改。",
                "validation error 3: 计算因子“F03”不存在。", "valid [1]"),
                Host.runFile(DIR + "achieve-target-save-validator.json"));
    }

    @Test
    void deleteValidatorKeepsPresetAndUsedFactors() throws Exception {
        // Factor 11 is referenced by an indicator and 13 is preset, so only 14 can be deleted.
        assertEquals(List.of("validation error 11: 该计算因子被绩效指标人均单据数所引用，不可删除。",
                "validation error 13: 预置计算因子不允许删除。", "valid [14]"),
                Host.runFile(DIR + "cal-factor-delete-validator.json"));
    }
}
