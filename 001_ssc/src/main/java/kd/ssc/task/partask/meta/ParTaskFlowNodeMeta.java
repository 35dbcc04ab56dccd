/*
 * One node of a flow definition with the ids of its lower-level nodes, filled by saveEntry2DefMap
 * and read by getStartNodeFromDefMap.
 */
package kd.ssc.task.partask.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * 多级任务流向定义中的一个节点及其下级节点
 */
public class ParTaskFlowNodeMeta {

    /**
     * 节点ID
     */
    private String nodeId;

    /**
     * 下级节点ID
     */
    private List<String> childNodeIdList = new ArrayList<>(4);

    public ParTaskFlowNodeMeta(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Returns the live list, not a copy; saveEntry2DefMap appends child ids through it.
     */
    public List<String> getChildNodeIdList() {
        return childNodeIdList;
    }

    /**
     * Replaces the whole list; later appends go to the new list.
     */
    public void setChildNodeIdList(List<String> childNodeIdList) {
        this.childNodeIdList = childNodeIdList;
    }
}
