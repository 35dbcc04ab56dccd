/*
 * Picks the engine that computes an assessment factor: entity-sourced factors go to the
 * EntityFactorCompute instance, and every other type goes to one shared plugin engine. On each
 * call the plugin engine loads the factor record and instantiates the class named in its
 * javaplugin field through its no-argument constructor. It then passes the arguments straight
 * through to that plugin's single or batch method.
 */
package kd.ssc.task.business.achieve.factory;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.fi.ssc.extpoint.achieve.ICustomAchieveFactorPlugin;
import kd.ssc.enums.achieve.FactorTypeEnum;
import kd.ssc.task.business.achieve.factor.EntityFactorCompute;
import kd.ssc.task.business.achieve.factor.IFactorComputeEngine;

/**
 * 按计算因子的数据来源取得计算引擎。
 */
public class FactorComputeFactory {

    /**
     * The engine holds no fields, so one instance serves every non-entity factor type.
     */
    private static final IFactorComputeEngine PLUGIN_ENGINE = new PluginFactorCompute();

    public static IFactorComputeEngine getFactorComputeInstance(FactorTypeEnum type) {
        if (FactorTypeEnum.ENTITY == type) {
            return EntityFactorCompute.getInstance();
        }
        // Any type other than ENTITY, including null, falls through to the plugin engine.
        return PLUGIN_ENGINE;
    }

    /**
     * Java 插件型因子：由因子配置的插件（ICustomAchieveFactorPlugin）计算。
     */
    private static class PluginFactorCompute implements IFactorComputeEngine {

        @Override
        public Object computeFactorValue(Long mainOrgId, Long factorId, String assessType, Long assessObjectId,
                Date startDate, Date endDate) {
            return getPlugin(factorId).getCustomAchieveFactor(mainOrgId, assessType, assessObjectId, startDate, endDate);
        }

        @Override
        public Map<Long, Object> batchComputeFactor(Long mainOrgId, Long factorId, String assessType,
                Set<Long> assessObjectIds, Date startDate, Date endDate) {
            return getPlugin(factorId).getCustomAchieveFactorBatch(mainOrgId, assessType, assessObjectIds, startDate, endDate);
        }

        private ICustomAchieveFactorPlugin getPlugin(Long factorId) {
            // Only id, number and javaplugin are loaded. A new plugin instance is built on every
            // call, so a plugin cannot keep state between calls.
            DynamicObject factor = BusinessDataServiceHelper.loadSingle(factorId, "ssc_calculationfactor", "id,number,javaplugin");
            String javaPlugin = factor == null ? null : factor.getString("javaplugin");
            try {
                // The class must implement ICustomAchieveFactorPlugin and have an accessible
                // no-argument constructor. A factor that is not found (null class name), an
                // unknown class, a failing constructor or a wrong type all end in the same
                // KDException naming the plugin.
                return (ICustomAchieveFactorPlugin) Class.forName(javaPlugin).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                ErrorCode code = new ErrorCode("fi.ssc.factorComputeError", String.format(ResManager.loadKDString(
                        "计算因子的Java插件%s无法实例化。", "FactorComputeFactory_0", "ssc-task-business"), javaPlugin));
                throw new KDException(code);
            }
        }
    }
}
