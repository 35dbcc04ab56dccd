/*
 * Blocks deletion of calculation factors that are preset or that still appear in some calculation
 * target's formula. One query over all type "0" targets builds a map from factor number to the
 * name of a target using it. Each entity being deleted is then checked against that map.
 */
package kd.ssc.task.opplugin.achieve;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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
import kd.ssc.enums.achieve.TargetRule;

/**
 * @Description 品质-计算因子 删除 校验
 */
public class CalFactorDeleteValidator extends AbstractValidator {


    @Override
    public void validate() {
        // Built once before the loop so all entities in the batch share a single query.
        Map<String, String> calFacotrAchieveTargetMap = usedCalFactor();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Boolean isPreset = dynamicObject.getBoolean("ispreset");
            // Preset factors fail immediately, and the reference check is skipped for them.
            if (isPreset) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("预置计算因子不允许删除。",
                        "CalFactorDeleteValidator_0", "ssc-task-opplugin"));
                continue;
            }
            String number = dynamicObject.getString("number");
            // Only one referencing target name is kept per factor, so the message names one target
            // even if several use it.
            String useThisAchieveTarget = calFacotrAchieveTargetMap.get(number);
            if(!StringUtils.isEmpty(useThisAchieveTarget)){
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "该计算因子被绩效指标%s所引用，不可删除。",
                        "CalFactorDeleteValidator_1", "ssc-task-opplugin"),useThisAchieveTarget));

            }
        }
    }

    /**
     * Scans the formula of every type "0" target and maps each variable name to the target's name.
     * For example, targets A and B both using "X" give X → A when A comes first. The first target
     * found for a variable wins because containsKey guards the put.
     */
    private Map<String,String> usedCalFactor(){
        Map<String,String>  calFacotrAchieveTargetMap = new HashMap<>(10);
        QFilter calIndicator = new QFilter("targettype", "=", "0");
        DynamicObjectCollection sscAchieveTargets = QueryServiceHelper.query("ssc_achievetarget", "id,number,name,ruleexpjson_tag",
                new QFilter[]{calIndicator});
        for (DynamicObject sscAchieveTarget : sscAchieveTargets) {
            String ruleexpjson = sscAchieveTarget.getString("ruleexpjson_tag");
            TargetRule targetRule = SerializationUtils.fromJsonString(ruleexpjson, TargetRule.class);
            BOSExpression bosExpression = new BOSExpression(targetRule.getExpression());
            String name = sscAchieveTarget.getString("name");
            Set<String> vars = bosExpression.getVars();
            for (String var : vars) {
                if(!calFacotrAchieveTargetMap.containsKey(var)){
                    calFacotrAchieveTargetMap.put(var, name);
                }
            }
        }
        return calFacotrAchieveTargetMap;
    }


}
