package kd.ssc.task.service.approve;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.dto.approve.DecisionResult;

/**
 * 智能决策服务
 */
public interface IntelligentDecisionService {

    /**
     * 智能洞察：按数据洞察方案分析单据
     */
    DecisionResult decisionAnalysis(Long taskId, String invoRecognize, DynamicObject billDataEntity, List<String> schemaList);
}
