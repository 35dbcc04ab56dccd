/*
 * Answers flow-definition queries by reading the entry rows of one task_partaskflowdef. The graph
 * is derived from those rows on every call: nodes are every nodeid plus every non-empty
 * childnodeid. Each public query reloads the definition through getEntries, which throws a
 * KDException when the id does not exist. Example rows (A,B), (A,C), (B,""), (C,"") give start
 * [A], end [B, C], node count 3 and one parent for B.
 */
package kd.ssc.task.partask.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.partask.meta.ParTaskFlowNodeMeta;
import kd.ssc.task.partask.service.ParTaskFlowService;

/**
 * 多级任务流程定义服务：流程定义 task_partaskflowdef 的分录 entryentity 每行是一条流向，
 * nodeid 为节点定义ID，childnodeid 为其下级节点定义ID（没有下级节点时为空）。
 */
public class ParTaskFlowServiceImpl implements ParTaskFlowService {

    private static final Log log = LogFactory.getLog(ParTaskFlowServiceImpl.class);

    /**
     * 根据共享中心和单据类型查找流程定义，不存在时返回 -1
     */
    @Override
    public Long findParTaskFlowDef(long sscId, long billTypeId) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter("sscid", "=", sscId),
                new QFilter("billtype", "=", billTypeId)
        };
        // At most one primary key is fetched, so if several definitions match only the first
        // returned is used.
        List<Object> results = QueryServiceHelper.queryPrimaryKeys("task_partaskflowdef", qFilters, null, 1);
        if (results.isEmpty()) {
            // -1 is the "not found" value, not null.
            return -1L;
        }
        return (Long) results.get(0);
    }

    /**
     * 没有上级节点的节点
     */
    @Override
    public List<String> getStartNode(long flowDefId) {
        List<DynamicObject> entries = getEntries(flowDefId);
        // Rows without a child add an empty id here too, but getNodes never yields an empty child
        // id, so it cannot make a node look like a child.
        Set<String> children = new LinkedHashSet<>();
        for (DynamicObject entry : entries) {
            children.add(entry.getString("childnodeid"));
        }
        List<String> startNodes = new ArrayList<>();
        for (String nodeId : getNodes(entries)) {
            if (!children.contains(nodeId)) {
                startNodes.add(nodeId);
            }
        }
        return startNodes;
    }

    /**
     * 没有下级节点的节点
     */
    @Override
    public List<String> getEndNode(long flowDefId) {
        List<DynamicObject> entries = getEntries(flowDefId);
        List<String> endNodes = new ArrayList<>();
        for (String nodeId : getNodes(entries)) {
            // The private overload reuses the rows already loaded instead of reloading the
            // definition for each node.
            if (getChildId(entries, nodeId).isEmpty()) {
                endNodes.add(nodeId);
            }
        }
        return endNodes;
    }

    @Override
    public int getNodeNumber(long flowDefId) {
        // Counts distinct ids across nodeid and non-empty childnodeid; a node appearing in several
        // rows counts once.
        return getNodes(getEntries(flowDefId)).size();
    }

    @Override
    public int getParentNumber(long flowDefId, String nodeDefId) {
        // A set, so duplicate rows from the same parent count once.
        Set<String> parents = new LinkedHashSet<>();
        for (DynamicObject entry : getEntries(flowDefId)) {
            // nodeDefId must not be null, because equals is called on it.
            if (nodeDefId.equals(entry.getString("childnodeid"))) {
                parents.add(entry.getString("nodeid"));
            }
        }
        return parents.size();
    }

    @Override
    public List<String> getChildId(long flowDefId, String nodeDefId) {
        return getChildId(getEntries(flowDefId), nodeDefId);
    }

    @Override
    public void deleteAllDef(Object sscId, Object billTypeId) {
        log.info("ParTaskFlowServiceImpl.deleteAllDef: sscId = {}, billTypeId = {}", sscId, billTypeId);
        // Deletes every definition matching both the sharing center and the bill type.
        DeleteServiceHelper.delete("task_partaskflowdef", new QFilter[]{
                new QFilter("sscid", "=", sscId),
                new QFilter("billtype", "=", billTypeId)
        });
    }

    /**
     * 在流向定义中记录一条流向：目标为空时只记录源节点
     */
    @Override
    public void saveEntry2DefMap(Map<String, ParTaskFlowNodeMeta> defMap, String sourceNodeId, String targetNodeId) {
        // The source is registered even when there is no target, so a node with no children still
        // appears as a key in the map.
        ParTaskFlowNodeMeta source = defMap.computeIfAbsent(sourceNodeId, ParTaskFlowNodeMeta::new);
        if (StringUtils.isEmpty(targetNodeId)) {
            return;
        }
        // The target also becomes a key so that start-node detection sees it as a node.
        defMap.computeIfAbsent(targetNodeId, ParTaskFlowNodeMeta::new);
        // A repeated flow is ignored; the first-seen order of children is kept.
        if (!source.getChildNodeIdList().contains(targetNodeId)) {
            source.getChildNodeIdList().add(targetNodeId);
        }
    }

    /**
     * 流向定义中不是任何节点下级的节点
     */
    public List<String> getStartNodeFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap) {
        Set<String> children = new LinkedHashSet<>();
        for (ParTaskFlowNodeMeta node : defMap.values()) {
            children.addAll(node.getChildNodeIdList());
        }
        List<String> startNodes = new ArrayList<>();
        // Start nodes follow the map's key iteration order, so a map with insertion order keeps a
        // stable result.
        for (String nodeId : defMap.keySet()) {
            if (!children.contains(nodeId)) {
                startNodes.add(nodeId);
            }
        }
        return startNodes;
    }

    private List<String> getChildId(List<DynamicObject> entries, String nodeDefId) {
        Set<String> childIds = new LinkedHashSet<>();
        for (DynamicObject entry : entries) {
            String childId = entry.getString("childnodeid");
            // Rows with an empty child mark an end node and are skipped; repeated children are
            // collapsed in first-seen order. nodeDefId must not be null.
            if (nodeDefId.equals(entry.getString("nodeid")) && StringUtils.isNotEmpty(childId)) {
                childIds.add(childId);
            }
        }
        return new ArrayList<>(childIds);
    }

    private Set<String> getNodes(List<DynamicObject> entries) {
        Set<String> nodes = new LinkedHashSet<>();
        for (DynamicObject entry : entries) {
            nodes.add(entry.getString("nodeid"));
            String childId = entry.getString("childnodeid");
            if (StringUtils.isNotEmpty(childId)) {
                nodes.add(childId);
            }
        }
        return nodes;
    }

    private List<DynamicObject> getEntries(long flowDefId) {
        // The existence check comes first so a missing id fails with a localized KDException.
        if (!QueryServiceHelper.exists("task_partaskflowdef", flowDefId)) {
            throw new KDException(new ErrorCode("-1", ResManager.loadKDString("多级任务流程定义不存在。",
                    "ParTaskFlowServiceImpl_0", "ssc-task-common")));
        }
        DynamicObject flowDef = BusinessDataServiceHelper.loadSingle(flowDefId, "task_partaskflowdef");
        // The entries are copied into a new list so callers iterate a plain list of the rows.
        return new ArrayList<>(flowDef.getDynamicObjectCollection("entryentity"));
    }
}
