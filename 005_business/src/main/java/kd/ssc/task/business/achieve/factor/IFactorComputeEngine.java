package kd.ssc.task.business.achieve.factor;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 计算因子的计算引擎。
 */
public interface IFactorComputeEngine {

    /**
     * 计算一个考核对象在期间内的因子值
     *
     * @param mainOrgId      共享中心
     * @param factorId       计算因子
     * @param assessType     考核对象类型
     * @param assessObjectId 考核对象
     * @param startDate      开始时间
     * @param endDate        结束时间
     * @return 因子值
     */
    Object computeFactorValue(Long mainOrgId, Long factorId, String assessType, Long assessObjectId, Date startDate, Date endDate);

    /**
     * 批量计算考核对象在期间内的因子值
     *
     * @return 考核对象 -> 因子值
     */
    Map<Long, Object> batchComputeFactor(Long mainOrgId, Long factorId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate);
}
