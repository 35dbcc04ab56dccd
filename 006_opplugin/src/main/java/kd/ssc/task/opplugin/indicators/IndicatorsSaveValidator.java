/*
 * Checks an indicator before it is saved. Every entity must first pass the code format check.
 * After that, the required fields depend on indicatorstype. The base type needs a unit, a business
 * object, a date mapping, a date range (a custom range also needs begin and end dates), a
 * statistical range, a dimension mapping and a formula whose parsed expression is non-empty. The
 * composite type needs only both formula strings. Each failing check ends that entity's checks, so
 * an entity gets at most one error message. Entities of any other type are checked only for their
 * code.
 */
package kd.ssc.task.opplugin.indicators;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.validate.AbstractValidator;
import kd.ssc.enums.indicators.DateRangeEnum;
import kd.ssc.enums.indicators.IndicatorsTypeEnum;

/**
 * 指标保存校验
 *
*/
public class IndicatorsSaveValidator extends AbstractValidator {
    private static final String COMPOSITE_INDICATORS_TYPE_ID = "1570359605291622400";

    @Override
    public void validate() {
        //遍历当前的操作数据
        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            //取得当前的操作数据
            DynamicObject indicators = dataEntity.getDataEntity();
            // The code may be null or empty here, and checkEngLetter accepts both, so a missing
            // code never triggers the format error below.
            String number = indicators.getString("number");
            //判断编码是否由英文、数字、下划线组成
            if (!checkEngLetter(number)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("编码不符合规则，请采用英文字母、数字和下划线命名。",
                                "IndicatorsSaveValidator_6", "ssc-task-opplugin"));
                continue;
            }

            String indicatorsType = indicators.getString("indicatorstype");
            // The base type is matched ignoring case, while the composite branch below uses an
            // exact equals.
            if (IndicatorsTypeEnum.BASE.getType().equalsIgnoreCase(indicatorsType)) {
                //单位
                Object unit = indicators.get("unit");
                // From here on, each failed base-type check reports one message and moves to the
                // next entity, so later fields are not examined.
                if (unit == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("单位不能为空。",
                            "IndicatorsSaveValidator_7", "ssc-task-opplugin"));
                    continue;
                }

                //业务对象
                DynamicObject bizObject = indicators.getDynamicObject("bizobject");
                if (bizObject == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("业务对象不能为空。",
                            "IndicatorsSaveValidator_0", "ssc-task-opplugin"));
                    continue;
                }

                //判断时间字段
                String dateMapping = indicators.getString("datemapping");
                if (StringUtils.isEmpty(dateMapping)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("时间字段映射不能为空。",
                            "IndicatorsSaveValidator_1", "ssc-task-opplugin"));
                    continue;
                }

                //时间范围
                String dateType = indicators.getString("datetype");
                if (StringUtils.isEmpty(dateType)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("时间范围不能为空。",
                            "IndicatorsSaveValidator_2", "ssc-task-opplugin"));
                    continue;
                }
                // Only the custom range needs explicit dates, and it needs both of them; every
                // other non-empty range value passes without dates.
                if (DateRangeEnum.CUSTOM.getType().equals(dateType)) {
                    Date beginDate = indicators.getDate("datebegin");
                    Date endDate = indicators.getDate("dateend");
                    if (beginDate == null || endDate == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("开始时间和结束时间不能为空。",
                                "IndicatorsSaveValidator_8", "ssc-task-opplugin"));
                        continue;
                    }
                }

                //统计范围
                String dimensionStatistical = indicators.getString("dimensionstatistical");
                if (StringUtils.isEmpty(dimensionStatistical)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("统计范围不能为空。",
                            "IndicatorsSaveValidator_3", "ssc-task-opplugin"));
                    continue;
                }

                //维度字段映射
                String dimensionMapping = indicators.getString("dimensionmapping");
                if (StringUtils.isEmpty(dimensionMapping)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("维度字段映射不能为空。",
                            "IndicatorsSaveValidator_4", "ssc-task-opplugin"));
                    continue;
                }

                //计算公式
                String calFormulaJson = indicators.getString("calformulajson");
                String calFormula = indicators.getString("calformula");
                // The display formula and its JSON form must both be present before the JSON is
                // parsed; if either is empty, this message is reported and no parsing happens.
                if (StringUtils.isEmpty(calFormula) || StringUtils.isEmpty(calFormulaJson)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("计算公式不能为空。",
                            "IndicatorsSaveValidator_5", "ssc-task-opplugin"));
                } else {
                    // The JSON is deserialized into CRFormula. Text that parses but has an empty
                    // expression is still reported as a missing formula.
                    CRFormula crFormula = SerializationUtils.fromJsonString(calFormulaJson, CRFormula.class);
                    String expression = crFormula.getExpression();
                    if (StringUtils.isEmpty(expression)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("计算公式不能为空。",
                                "IndicatorsSaveValidator_5", "ssc-task-opplugin"));
                    }
                }
            }

            else if (IndicatorsTypeEnum.COMPOSITE.getType().equals(indicatorsType)) {
                //计算公式
                String calFormulaJson = indicators.getString("calformulajson");
                String calFormula = indicators.getString("calformula");
                // For composite indicators only the presence of the two formula strings is
                // checked; the JSON is not parsed or its expression inspected.
                if (StringUtils.isEmpty(calFormula) || StringUtils.isEmpty(calFormulaJson)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("计算公式不能为空。",
                            "IndicatorsSaveValidator_5", "ssc-task-opplugin"));
                }
            }
        }
    }

    /**
     * Returns true for null or empty input. Otherwise the whole code must start with an ASCII
     * letter, followed only by letters, digits or underscores. For example, "a_1" passes, "1a"
     * fails on its first character, and "ab-c" fails on the hyphen.
     */
    private static boolean checkEngLetter(String code) {
        if (code == null || code.isEmpty()) {
            return true;
        }
        String eng = "^[a-zA-Z][a-zA-Z0-9_]*$";
        // The pattern is compiled again on every call, once per validated entity.
        Pattern pattern = Pattern.compile(eng);
        Matcher matcher = pattern.matcher(code);
        if  (matcher.matches()){
            return true;
        }
        return false;
    }

}
