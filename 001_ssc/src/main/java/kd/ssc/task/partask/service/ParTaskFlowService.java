/*
 * Contract for reading a multi-level task flow definition: finding it by sharing center and bill
 * type, start and end nodes, node and parent counts, and child ids. It also covers deleting
 * definitions and building an in-memory node map from flow rows.
 */
package kd.ssc.task.partask.service;

import java.util.List;
import java.util.Map;

import kd.ssc.task.partask.meta.ParTaskFlowNodeMeta;

/**
 * 多级任务流程定义服务
 */
public interface ParTaskFlowService {

    Long findParTaskFlowDef(long sscId, long billTypeId);

    List<String> getStartNode(long flowDefId);

    List<String> getEndNode(long flowDefId);

    int getNodeNumber(long flowDefId);

    int getParentNumber(long flowDefId, String nodeDefId);

    List<String> getChildId(long flowDefId, String nodeDefId);

    void deleteAllDef(Object sscId, Object billTypeId);

    void saveEntry2DefMap(Map<String, ParTaskFlowNodeMeta> defMap, String sourceNodeId, String targetNodeId);
}
