/*
 * Checks calculation factors on save. The number must start with a letter and contain only
 * letters, digits and underscores. A factor with data source "1" must have field mappings: entry
 * "0" must be filled, and at least one of entries "1" to "3" must be filled. Any other data source
 * must name a Java class that can be created reflectively and implements
 * ICustomAchieveFactorPlugin. Errors are attached per entity, and a bad number skips the other
 * checks.
 */
package kd.ssc.task.opplugin.achieve;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.sdk.fi.ssc.extpoint.achieve.ICustomAchieveFactorPlugin;

/**
 * @Description 品质-计算因子 保存 校验
 */
public class CalFactorSaveValidator extends AbstractValidator {


    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject calFactor = dataEntity.getDataEntity();
            String number = calFactor.getString("number");
            if (!checkEngLetter(number)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("编码必须以英文字母开头，可包含大小写英文字母、数字、下划线。",
                                "CalFactorSaveValidator_5", "ssc-task-opplugin"));
                continue;
            }
            String dataSource = calFactor.getString("datasource");
            if ("1".equals(dataSource)) {
                String fieldMapping = calFactor.getString("fieldmapping");
                if (StringUtils.isEmpty(fieldMapping)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("绩效考核时间参数映射不能为空。",
                            "CalFactorSaveValidator_0", "ssc-task-opplugin"));
                    continue;
                }
                // The mapping JSON is read as entries keyed "0" to "3", each holding a
                // "fieldNumber".
                Map<String, Map<String,String>> fieldMap = SerializationUtils.fromJsonString(fieldMapping, Map.class);
                boolean dimCheck = false;
                // For example, {"0":{"fieldNumber":"a"},"2":{"fieldNumber":"b"}} passes. If "0" is
                // missing, its error is added without continue, so the user-mapping error can also
                // appear for the same entity.
                for (int i = 0; i <= 3; i++) {
                    Map<String, String> mapping = fieldMap.get(String.valueOf(i));
                    boolean mappingEmpty = mapping == null || StringUtils.isEmpty(mapping.get("fieldNumber"));
                    if (i == 0
                            && mappingEmpty) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("绩效考核时间参数映射不能为空。",
                                "CalFactorSaveValidator_0", "ssc-task-opplugin"));
                    }
                    // Any filled entry among "1" to "3" is enough to satisfy the user parameter
                    // rule.
                    if (i != 0 && !mappingEmpty) {
                        dimCheck = true;
                    }
                }
                if (!dimCheck) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("用户参数映射不能为空。",
                            "CalFactorSaveValidator_1", "ssc-task-opplugin"));
                }
            } else {
                String javaPlugin = calFactor.getString("javaplugin");
                try {
                    // Loads the class by its fully qualified name and calls its no-argument
                    // constructor. The instance is only used for the type check.
                    Object javaPluginInstance = Class.forName(javaPlugin).newInstance();
                    if (!(javaPluginInstance instanceof ICustomAchieveFactorPlugin)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("该插件未实现ICustomAchieveFactorPlugin接口。",
                                "CalFactorSaveValidator_2", "ssc-task-opplugin"));
                    }
                } catch (ClassNotFoundException e) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("未找到该Java插件。",
                            "CalFactorSaveValidator_3", "ssc-task-opplugin"));
                } catch (InstantiationException | IllegalAccessException e) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("实例化该类失败。",
                            "CalFactorSaveValidator_4", "ssc-task-opplugin"));
                }
            }
        }
    }

    /**
     * A null or empty input returns true, so a blank number passes this check. Otherwise the whole
     * string must match: "a1_b" passes, while "1abc" and "ab-c" fail.
     */
    private static boolean checkEngLetter(String passengerName) {
        if (passengerName != null && !passengerName.isEmpty()) {
            String eng = "^[a-zA-Z][a-zA-Z0-9_]*$";
            Pattern pattern = Pattern.compile(eng);
            Matcher matcher = pattern.matcher(passengerName);
            if (matcher.matches()) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }


}
