package kd.sdk.fi.ssc.extpoint.achieve;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 自定义计算因子插件：计算因子的数据来源为Java插件时，由此接口计算因子值。
 */
public interface ICustomAchieveFactorPlugin {

    /**
     * 计算一个考核对象在期间内的因子值。
     *
     * @param mainOrgId      共享中心
     * @param assessType     考核对象类型
     * @param assessObjectId 考核对象
     * @param startDate      开始时间
     * @param endDate        结束时间
     * @return 因子值
     */
    Object getCustomAchieveFactor(Long mainOrgId, String assessType, Long assessObjectId, Date startDate, Date endDate);

    /**
     * 批量计算考核对象在期间内的因子值。
     *
     * @return 考核对象 -> 因子值
     */
    Map<Long, Object> getCustomAchieveFactorBatch(Long mainOrgId, String assessType, Set<Long> assessObjectIds,
            Date startDate, Date endDate);
}
