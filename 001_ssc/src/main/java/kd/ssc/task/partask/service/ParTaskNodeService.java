/*
 * Node contract for flow instances: updating tables when a node's task completes, finishing an
 * instance, checking whether all nodes are done or this is the last node, and mapping task and
 * node ids.
 */
package kd.ssc.task.partask.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.task.partask.enums.FlowInstEnum;

/**
 * 多级任务流程实例的节点服务
 */
public interface ParTaskNodeService {

    void updateTableAfterNodeTaskComplete(long taskId);

    void flowInstFinish(long taskId, FlowInstEnum flowInstEnum);

    boolean isAllNodeComplete(long flowDefId, long flowInstId) throws Exception;

    boolean isLastNode(long flowDefId, long flowInstId) throws Exception;

    long getInstIdByTaskId(long taskId);

    long getTaskTypeIdFromNodeDefId(String nodeDefId);

    DynamicObject updateNodeInfo(DynamicObject node, DynamicObject task, AuditStateEnum state);
}
