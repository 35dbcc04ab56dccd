/*
 * Runs the indicator save validator over one scenario, and then over a parsed copy whose first
 * indicator has no end date.
 */
package kd.ssc.task.opplugin.indicators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

class IndicatorsSaveValidatorTest {
    /**
     * Both tests read this one file; the second edits only its parsed copy.
     */
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/opplugin/indicators/indicators-save-validator.json";

    @Test
    void compositeNeedsAFormulaAndCodesStartWithALetter() throws Exception {
        // Indicator 2 is composite but has no formula, and indicator 3's code breaks the letter,
        // digit and underscore rule.
        assertEquals(List.of("validation error 2: 计算公式不能为空。",
                "validation error 3: 编码不符合规则，请采用英文字母、数字和下划线命名。", "valid [1]"), Host.runFile(FILE));
    }

    @Test
    void customRangeNeedsBothDates() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Removing only the end date fails indicator 1, since a custom range needs both dates.
        s.getJSONArray("entities").getJSONObject(0).remove("dateend");
        assertEquals(List.of("validation error 1: 开始时间和结束时间不能为空。",
                "validation error 2: 计算公式不能为空。",
                "validation error 3: 编码不符合规则，请采用英文字母、数字和下划线命名。", "valid []"), Host.run(s));
    }
}
