/*
 * Finds cycles in a multi-level task flow definition by a depth-first walk over each node's child
 * ids. It also checks whether a sharing center still has a processing multi-level task instance
 * for a bill type. The two checks share no state.
 */
package kd.ssc.task.partask.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.meta.ParTaskFlowNodeMeta;

/**
 * 多级任务流向校验
 */
public class ParTaskFlowVerifyUtil {

    /**
     * 流向定义是否存在闭环
     *
     * @param defMap    节点ID -> 节点
     * @param startNode 从该节点开始检查；为空时从每个节点开始检查
     * @param visited   当前检查的路径；存在闭环时，最后一个节点与路径中前面的某个节点相同
     * @return 存在闭环为true
     */
    public static boolean closedLoopCheck(Map<String, ParTaskFlowNodeMeta> defMap, String startNode, List<String> visited) {
        // With no start node, every node is tried as a root. The path is cleared before each root
        // so a leftover path cannot report a false loop.
        if (startNode == null || startNode.isEmpty()) {
            for (String nodeId : new ArrayList<>(defMap.keySet())) {
                visited.clear();
                if (closedLoopCheck(defMap, nodeId, visited)) {
                    return true;
                }
            }
            visited.clear();
            return false;
        }
        // Reaching a node already on the current path closes a loop. The node is appended again so
        // the path ends with the repeated id, e.g. A→B→A leaves [A, B, A].
        if (visited.contains(startNode)) {
            visited.add(startNode);
            return true;
        }
        visited.add(startNode);
        ParTaskFlowNodeMeta node = defMap.get(startNode);
        // Child ids missing from defMap are treated as leaves.
        if (node != null) {
            for (String childId : node.getChildNodeIdList()) {
                if (closedLoopCheck(defMap, childId, visited)) {
                    return true;
                }
            }
        }
        // Backtracking pops this node, so a sibling branch that reaches it again is not taken for
        // a loop.
        visited.remove(visited.size() - 1);
        return false;
    }

    /**
     * 共享中心下该任务单据是否有处理中的多级任务
     *
     * @param sscId      共享中心ID
     * @param billTypeId 任务单据ID
     */
    public static boolean isPartaskOnProcessing(long sscId, Long billTypeId) {
        QFilter[] filters = new QFilter[] {new QFilter("sscid", "=", sscId), new QFilter("billtype", "=", billTypeId),
            new QFilter("ptstatus", "=", FlowInstEnum.PROCESSING.getValue())};
        return QueryServiceHelper.exists("task_partaskinst", filters);
    }
}
