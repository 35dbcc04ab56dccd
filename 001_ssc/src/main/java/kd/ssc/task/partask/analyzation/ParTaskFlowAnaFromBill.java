/*
 * Rebuilds the multi-level task flow definition of one sharing center and task bill from the
 * bill's child rows, each holding a task type and its pre-tasks. The old definitions are deleted,
 * then a single task_partaskflowdef is saved whose entries each link a node id to a child node id.
 */
package kd.ssc.task.partask.analyzation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.partask.service.impl.ParTaskFlowServiceImpl;

/**
 * 由任务单据的分录（任务类型及其前置任务）生成多级任务流程定义
 */
public class ParTaskFlowAnaFromBill {

    private static final Log log = LogFactory.getLog(ParTaskFlowAnaFromBill.class);

    /**
     * 重新生成共享中心下该任务单据的多级任务流程定义：每个前置任务到任务一条流向，没有前置任务的任务一条无下级的流向。
     * 节点ID为“任务单据ID_任务类型ID”。
     *
     * @param sscId      共享中心ID
     * @param billTypeId 任务单据ID
     * @param childPkIds 任务单据分录（task_taskbill_child）ID
     */
    public static void saveParTaskFlowDef(Object sscId, Object billTypeId, List<Long> childPkIds) {
        log.info("ParTaskFlowAnaFromBill.saveParTaskFlowDef: sscId = {}, billTypeId = {}", sscId, billTypeId);
        // Deletes every existing definition for this sharing center and bill type before the new
        // one is built, so only the regenerated definition remains; the delete and the save are
        // separate calls.
        new ParTaskFlowServiceImpl().deleteAllDef(sscId, billTypeId);
        // Only id, task type and pre-tasks are loaded, which is all the flow entries need.
        DynamicObject[] children = BusinessDataServiceHelper.load("task_taskbill_child", "id,tasktype,pretasks",
                new QFilter[] {new QFilter("id", "in", childPkIds)});
        DynamicObject flowDef = BusinessDataServiceHelper.newDynamicObject("task_partaskflowdef");
        flowDef.set("sscid", sscId);
        flowDef.set("billtype", billTypeId);
        DynamicObjectCollection entries = flowDef.getDynamicObjectCollection("entryentity");
        for (DynamicObject child : children) {
            // For bill type 100 and task type primary key 7 the node id is "100_7".
            String nodeId = getNodeId(billTypeId, child.getDynamicObject("tasktype"));
            DynamicObjectCollection preTasks = child.getDynamicObjectCollection("pretasks");
            if (preTasks == null || preTasks.isEmpty()) {
                // A task with no pre-tasks gets one row with an empty child id, for example
                // ("100_7", "").
                addEntry(entries, nodeId, "");
            } else {
                for (DynamicObject preTask : preTasks) {
                    // Each pre-task becomes the parent row pointing at this task: if task 8 has
                    // pre-task 7, the row is ("100_7", "100_8"). A task that has pre-tasks gets no
                    // row of its own as nodeid unless another task lists it as a pre-task.
                    addEntry(entries, getNodeId(billTypeId, preTask.getDynamicObject("fbasedataid")), nodeId);
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {flowDef});
    }

    private static String getNodeId(Object billTypeId, DynamicObject taskType) {
        // String concatenation calls toString on both values, so billTypeId may be a Long or any
        // Object.
        return billTypeId + "_" + taskType.getPkValue();
    }

    private static void addEntry(DynamicObjectCollection entries, String nodeId, String childNodeId) {
        DynamicObject entry = entries.addNew();
        entry.set("nodeid", nodeId);
        entry.set("childnodeid", childNodeId);
    }
}
