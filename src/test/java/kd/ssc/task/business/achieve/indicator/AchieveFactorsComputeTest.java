package kd.ssc.task.business.achieve.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Achievement factors (an entity factor, the inspected and the inspection-failed count) and the indicators built on them. */
class AchieveFactorsComputeTest {

    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/business/achieve/indicator/";

    @Test
    void factorsOfTwoUsersFeedTheIndicator() throws Exception {
        // user 7: coefficients 1.5 + 2 in the period and centre, 2 of them inspected, 1 failed;
        // user 8: 1 (the October task and the unfinished one left out), inspected once and failed
        assertEquals(List.of("return batchComputeIndicatorActualValue: {7:1.75,8:0}",
                "return getCompedFactors: {7:{\"failed\":1,\"inspected\":2,\"workload\":3.5},8:{\"failed\":1,\"inspected\":1,\"workload\":1}}"),
                Host.runFile(DIR + "achieve-factors.json"));
    }

    @Test
    void wrongAssessTypeAndMissingFactorAreRefused() throws Exception {
        JSONObject s = Host.readFile(DIR + "achieve-factors.json");
        // Assess type 9 is refused before any factor is read.
        s.put("events", JSONArray.parse("[[\"batchComputeIndicatorActualValue\", \"9\", [7]]]"));
        assertEquals(List.of("error: kd.bos.exception.KDException: “考核对象类型”错误：不支持该类型。"), Host.run(s));
        s = Host.readFile(DIR + "achieve-factors.json");
        // The factor at index 2, named failed in the error, moves to org 300. It becomes unusable
        // for the current org and the computation is refused.
        s.getJSONObject("data").getJSONArray("ssc_calculationfactor").getJSONObject(2).put("createorg", 300);
        assertEquals(List.of("error: kd.bos.exception.KDException: 计算指标公式中的计算因子[failed]不存在，或当前组织无使用权。"), Host.run(s));
    }

    @Test
    void trialOverrideRefusesAFormulaErrorThatTheIndicatorCountsAsZero() throws Exception {
        // workload / (inspected - failed): user 8 divides by zero
        assertEquals(List.of("return computeIndicatorActualValue: 3.5",
                "error: kd.bos.exception.KDBizException: 公式计算时发生错误：Division by zero。"),
                Host.runFile(DIR + "achieve-indicator-trial.json"));
        // In the same file, CompIndicatorActualCompute does not throw the division error, and user
        // 8 gets 0.
        JSONObject s = Host.readFile(DIR + "achieve-indicator-trial.json");
        s.put("plugin", CompIndicatorActualCompute.class.getName());
        assertEquals(List.of("return computeIndicatorActualValue: 3.5", "return computeIndicatorActualValue: 0"), Host.run(s));
    }
}
