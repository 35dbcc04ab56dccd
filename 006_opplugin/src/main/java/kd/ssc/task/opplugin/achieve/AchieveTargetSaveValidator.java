/*
 * Checks each performance target before it is saved: score bounds must be present when their flags
 * are set, must not be negative unless the target type is "2", and must be ordered, and then for
 * type "0" targets the calculation formula is checked. The formula check reads the comma-separated
 * assessment object types and parses the rule JSON into an expression. It looks up every formula
 * variable as a calculation factor number in one query. For factors whose data source is "1", it
 * requires a parameter mapping for each chosen assessment type. Errors are attached to the
 * individual entity, so one bad record does not hide problems in the others.
 */
package kd.ssc.task.opplugin.achieve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.achieve.AssessTypeEnum;
import kd.ssc.enums.achieve.CalFactorFieldConfigEnum;
import kd.ssc.enums.achieve.TargetRule;

/**
 * @Description 品质-绩效指标 保存 校验
 */
public class AchieveTargetSaveValidator extends AbstractValidator {

    /**
     * Lower bound for the non-negative score checks; compareTo ignores scale, so any zero compares
     * equal.
     */
    private static final BigDecimal zero = new BigDecimal(0);


    @Override
    public void validate() {
        // Each early failure ends with continue, so an entity gets at most one of the bound errors
        // before the formula checks are skipped for it.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject achieveTarget = dataEntity.getDataEntity();
            String targetType = achieveTarget.getString("targetType");
            BigDecimal minScore = achieveTarget.getBigDecimal("minScore");
            BigDecimal maxScore = achieveTarget.getBigDecimal("maxScore");
            boolean setUp = achieveTarget.getBoolean("setup");
            boolean setDown = achieveTarget.getBoolean("setdown");
            // The setdown flag means a minimum score is enforced, so a value must be present; this
            // check also makes the later compareTo calls on minScore safe from null.
            if (setDown && minScore == null) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("未填写“指标分值最小值”。",
                                "AchieveTargetSaveValidator_4", "ssc-task-opplugin"));
                continue;
            }
            // Same rule for the maximum when setup is on; maxScore is non-null from here on
            // whenever setUp is true.
            if (setUp && maxScore == null) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("未填写“指标分值最大值”。",
                                "AchieveTargetSaveValidator_5", "ssc-task-opplugin"));
                continue;
            }
            // Scoring method and non-negative bounds are required for every target type except
            // "2"; the messages describe those as targets that are not extra bonus or penalty
            // targets.
            if (!"2".equals(targetType)) {
                String scoringmethod = achieveTarget.getString("scoringmethod");
                if (StringUtils.isBlank(scoringmethod)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("未填写“评分方式”。",
                                    "AchieveTargetSaveValidator_0", "ssc-task-opplugin"));
                    continue;
                }
                if (setDown && minScore.compareTo(zero) < 0) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("非“额外加减分”指标的指标最小值应大于等于0。",
                                    "AchieveTargetSaveValidator_1", "ssc-task-opplugin"));
                    continue;
                }
                if (setUp && maxScore.compareTo(zero) < 0) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("非“额外加减分”指标的指标最大值应大于等于0。",
                                    "AchieveTargetSaveValidator_2", "ssc-task-opplugin"));
                    continue;
                }
            }
            // Ordering is only compared when both bounds are active. For example, min 5 and max 3
            // gives compareTo = 1 and an error; min 5 and max 5 gives 0 and also reports the
            // error.
            if (setUp && setDown) {
                if (minScore.compareTo(maxScore) >= 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("指标分值最大值应大于等于指标分值最小值。",
                            "AchieveTargetSaveValidator_3", "ssc-task-opplugin"));
                }
            }
            // There is no continue after the ordering error, so the formula is still checked and
            // may add further messages for the same entity.
            checkFunction(dataEntity);
        }
    }

    /**
     * 计算指标，计算公式相关校验
     *
     * @param data 待校验的绩效指标数据
     */
    private void checkFunction(ExtendedDataEntity data) {
        // Only targets of type "0" carry a formula; every other type returns with nothing more to
        // check.
        String targetType = (String) data.getValue("targetType");
        if (!"0".equals(targetType)) {
            return;
        }
        //考核对象类型
        String assessTypeStr = (String) data.getValue("assessobject");
        if (StringUtils.isEmpty(assessTypeStr)) {
            addErrorMessage(data,ResManager.loadKDString("“考核对象类型”不能为空。",
                    "AchieveTargetSaveValidator_6", "ssc-task-opplugin"));
            return;
        }
        // For example, "1,,2" splits into "1", "", "2"; the empty part is skipped, and the first
        // unknown value stops the whole formula check with one error.
        String[] targetAssessType = assessTypeStr.split(",");
        List<AssessTypeEnum> assessTypeEnums = new ArrayList<>(3);
        for (String type : targetAssessType) {
            if (!StringUtils.isEmpty(type)) {
                AssessTypeEnum typeEnum = AssessTypeEnum.getAssessTypeByValue(type);
                if (typeEnum == null) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("不存在值为“%1$s”的考核对象类型。",
                            "AchieveTargetSaveValidator_9", "ssc-task-opplugin"), type));
                    return;
                }
                assessTypeEnums.add(typeEnum);
            }
        }
        //计算公式json
        String ruleExpJson = (String) data.getValue("ruleexpjson_tag");

        if (StringUtils.isEmpty(ruleExpJson)) {
            addErrorMessage(data, ResManager.loadKDString("计算指标的“计算公式”不能为空。",
                    "AchieveTargetSaveValidator_7", "ssc-task-opplugin"));
            return;
        }
        // 解析计算指标的公式
        TargetRule targetRule = SerializationUtils.fromJsonString(ruleExpJson, TargetRule.class);
        BOSExpression bosExpression = new BOSExpression(targetRule.getExpression());
        Set<String> vars = bosExpression.getVars();
        // Every formula variable is treated as a calculation factor number, so a single IN query
        // fetches all of them at once.
        QFilter numberFilter = new QFilter("number", "in", vars);
        String selectFields = "number,name,datasource,fieldmapping";
        DynamicObjectCollection factors = QueryServiceHelper.query("ssc_calculationfactor",
                selectFields, numberFilter.toArray());
        if (factors == null) {
            return;
        }
        // The merge function keeps the later row when two factors share a number, so each variable
        // resolves to one factor.
        Map<String, DynamicObject> numberMap = factors.stream().collect(
                Collectors.toMap(d -> d.getString("number"), d -> d, (d1, d2) -> d2));
        // 遍历公式中的变量，校验计算因子是否存在及其参数映射是否完整
        for (String var : vars) {
            // A variable with no matching factor gets its own error, and the loop goes on so every
            // missing factor is reported.
            DynamicObject factor = numberMap.get(var);
            if (factor == null) {
                addErrorMessage(data, String.format(ResManager.loadKDString("计算因子“%1$s”不存在。",
                        "AchieveTargetSaveValidator_8", "ssc-task-opplugin"), var));
                continue;
            }
            String fieldMapping = factor.getString("fieldmapping");
            String dataSource = factor.getString("datasource");
            // Only factors with data source "1" use field mappings; others, and those with no
            // mapping JSON, pass without further checks.
            if (!"1".equals(dataSource)) {
                continue;
            }
            if (StringUtils.isEmpty(fieldMapping)) {
                continue;
            }
            // The mapping JSON is keyed by each assessment type's field key, and each entry is an
            // object whose "fieldNumber" must be filled in.
            Map<String, Map<String, String>> fieldMap = SerializationUtils.fromJsonString(fieldMapping, Map.class);
            List<String> notConfigFields = new ArrayList<>(3);
            for (AssessTypeEnum assessType : assessTypeEnums) {
                CalFactorFieldConfigEnum factorFieldConfig = assessType.getFactorFieldConfigEnum();
                String configKey = factorFieldConfig.getFieldKey();
                Map<String, String> config = fieldMap.get(configKey);
                // An absent entry and an entry with a blank fieldNumber count the same: the field
                // name goes into the list of missing parameters.
                if (config == null || StringUtils.isEmpty(config.get("fieldNumber"))) {
                    notConfigFields.add(factorFieldConfig.getFieldName());
                }
            }
            // The message template is picked by how many names are missing. For example, two
            // selected assessment types with no mapping produce the two-name message listing both
            // field names after the factor name.
            if (notConfigFields.size() == 1) {
                addErrorMessage(data, String.format(ResManager.loadKDString("计算因子“%1$s”未维护“%2$s”参数，请修改。",
                        "AchieveTargetSaveValidator_10", "ssc-task-opplugin"), factor.getString("name"),
                        notConfigFields.get(0)));
            } else if (notConfigFields.size() == 2) {
                addErrorMessage(data, String.format(ResManager.loadKDString("计算因子“%1$s”未维护“%2$s”、“%3$s”参数，请修改。",
                        "AchieveTargetSaveValidator_11", "ssc-task-opplugin"), factor.getString("name"),
                        notConfigFields.get(0), notConfigFields.get(1)));
            } else if (notConfigFields.size() == 3) {
                addErrorMessage(data,
                        String.format(ResManager.loadKDString("计算因子“%1$s”未维护“%2$s”、“%3$s”、“%4$s”参数，请修改。",
                                "AchieveTargetSaveValidator_12", "ssc-task-opplugin"),
                                factor.getString("name"), notConfigFields.get(0),
                                notConfigFields.get(1), notConfigFields.get(2)));
            }
        }
    }


}
