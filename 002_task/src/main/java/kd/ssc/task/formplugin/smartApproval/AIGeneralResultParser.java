/*
 * Builds display text for the smart approval assistant from two sources. A result object already
 * in memory becomes a sentence on risk level and suggestion, and the factors JSON saved for a task
 * becomes up to five "field：percent%" lines.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.smartApproval.enums.BillFieldSourceEnum;
import kd.ssc.smartApproval.pojo.AIGeneralResult;

/**
 * 智能审批助手组合结果的文本
 */
public class AIGeneralResultParser {

    private static final String TASK_FORM_PLUGIN = "ssc-task-formplugin";

    /**
     * 预测文本：风险等级与建议审批结果，洞察有明确结果时说明洞察结论
     */
    public static String createPredictText(AIGeneralResult aiGeneralResult) {
        // Positional placeholders let a translation reorder the risk level (1) and the suggestion
        // (2). Both getters must return non-null values, or getText fails.
        String text = String.format(ResManager.loadKDString("本单据为%1$s单据，建议审批结果为：%2$s。",
                "AIGeneralResultParser_0", TASK_FORM_PLUGIN),
                aiGeneralResult.getAiRiskLevel().getText(), aiGeneralResult.getIsPassEnum().getText());
        // This is null when there is no schema result or its pass flag is unset, so the insight
        // sentence is added only for a definite pass or fail.
        Boolean schemaPass = aiGeneralResult.getSchemaResult() == null ? null : aiGeneralResult.getSchemaResult().isPass();
        if (schemaPass != null) {
            text += String.format(ResManager.loadKDString("数据洞察结论：%s。", "AIGeneralResultParser_1",
                    TASK_FORM_PLUGIN), aiGeneralResult.getSchemaResult().getSchemaPass().getText());
        }
        return text;
    }

    /**
     * 影响预测结果的前五个因素，"text" 为各因素的文本（影响率由高到低）
     */
    public static Map<String, Object> getTop5AffectFactors(long taskId) {
        List<String> textList = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();
        result.put("text", textList);
        DynamicObject row = QueryServiceHelper.queryOne("task_approval_result", "factors",
                new QFilter("taskid", "=", taskId).toArray());
        if (row == null || StringUtils.isBlank(row.getString("factors"))) {
            return result;
        }
        List<JSONObject> factors = JSON.parseArray(row.getString("factors"), JSONObject.class);
        // Highest rate comes first. Every factor needs a rate, since a null one throws inside the
        // comparator.
        factors.sort(Comparator.comparing((JSONObject f) -> f.getBigDecimal("rate")).reversed());
        for (JSONObject factor : factors.subList(0, Math.min(5, factors.size()))) {
            // A rate of 0.125 becomes 12.5 and rounds half up to 13, shown as "…：13%"; a rate of
            // 0.1234 shows as 12%.
            BigDecimal percent = factor.getBigDecimal("rate").multiply(new BigDecimal(100))
                    .setScale(0, RoundingMode.HALF_UP);
            textList.add(BillFieldSourceEnum.getBillFieldSourceName(factor.getString("field")) + "：" + percent + "%");
        }
        return result;
    }
}
