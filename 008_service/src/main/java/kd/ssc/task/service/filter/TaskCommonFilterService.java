package kd.ssc.task.service.filter;

import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 任务列表常用过滤字段的初始化，每个列表一个入口
 */
public interface TaskCommonFilterService {

    /**
     * 我的任务（审核）
     */
    void invokeAudit(CommonFilterDTO commonFilterDTO);

    /**
     * 我的任务（质检）
     */
    void invokeQuality(CommonFilterDTO commonFilterDTO);

    /**
     * 任务管理
     */
    void invokeAuditAdmin(CommonFilterDTO commonFilterDTO);

    /**
     * 质检管理
     */
    void invokeQualityList(CommonFilterDTO commonFilterDTO);
}
