/*
 * Immutable queue message carrying what is needed to create the next task node of a flow instance:
 * sharing center, bill type, bill, flow definition, instance, next node type and id, and workflow.
 * All fields are set once in the constructor and only read through getters. ParTaskConsumer casts
 * incoming messages to this type.
 */
package kd.ssc.task.partask;

import java.io.Serializable;

/**
 * 多级任务队列消息：创建流程实例下一个任务节点所需的信息。
 */
public class ParTaskMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private long sscid;
    private long billTypeId;
    private String billId;
    private long defId;
    private long instanceId;
    private long nextNodeTypeId;
    /**
     * The next node's definition id is a String, while the other ids are longs.
     */
    private String nextNodeDefId;
    private long workflowId;

    /**
     * Eight positional arguments, several of them longs in a row, so callers must keep this exact
     * order; swapped ids compile without error.
     */
    public ParTaskMessage(long sscid, long billTypeId, String billId, long defId, long instanceId,
                          long nextNodeTypeId, String nextNodeDefId, long workflowId) {
        this.sscid = sscid;
        this.billTypeId = billTypeId;
        this.billId = billId;
        this.defId = defId;
        this.instanceId = instanceId;
        this.nextNodeTypeId = nextNodeTypeId;
        this.nextNodeDefId = nextNodeDefId;
        this.workflowId = workflowId;
    }

    public long getSscid() {
        return sscid;
    }

    public long getBillTypeId() {
        return billTypeId;
    }

    public String getBillId() {
        return billId;
    }

    public long getDefId() {
        return defId;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public long getNextNodeTypeId() {
        return nextNodeTypeId;
    }

    public String getNextNodeDefId() {
        return nextNodeDefId;
    }

    public long getWorkflowId() {
        return workflowId;
    }
}
