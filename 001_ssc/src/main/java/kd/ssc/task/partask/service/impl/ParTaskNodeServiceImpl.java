/*
 * Tracks how each parallel task flow instance advances, using node instance records in
 * task_partaskinstnode and runtime rows in task_partaskcurnode, where each runtime row links a
 * current task to one next node definition. When a task finishes, updateTableAfterNodeTaskComplete
 * marks its rows completed. createNewNode then checks that the next node does not exist yet and
 * that all of its parents have completed. If so, it creates the task, writes one instance node per
 * parent, replaces that node's runtime rows and inserts one runtime row per child. flowInstFinish
 * ends an instance early by settling its processing nodes and deleting all of its runtime rows.
 */
package kd.ssc.task.partask.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.task.partask.ParTaskMessage;
import kd.ssc.task.partask.enums.CurNodeEnum;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.partask.factory.TaskFactory;
import kd.ssc.task.partask.service.ParTaskFlowInstService;
import kd.ssc.task.partask.service.ParTaskFlowService;
import kd.ssc.task.partask.service.ParTaskNodeService;

/**
 * Description:  流程实例的节点服务实现类
 */

public class ParTaskNodeServiceImpl implements ParTaskNodeService {

    /**
     * One logger is shared by every instance of the service.
     */
    private static final Log log = LogFactory.getLog(ParTaskNodeServiceImpl.class);

    /**
     * The flow definition service supplies node totals, parent counts, end nodes and child node
     * ids, all looked up by flow definition id.
     */
    private ParTaskFlowService parTaskFlowService = new ParTaskFlowServiceImpl();
    private ParTaskFlowInstService parTaskFlowInstService = new ParTaskFlowInstServiceImpl();

    /**
     * 明细任务完成后，创建下级节点，生成节点实例和节点实例运行表
     *
     * @param sscId          共享中心ID
     * @param billTypeId     单据类型ID
     * @param billId         单据ID
     * @param workFlowId     流程ID
     * @param flowDefId      流程定义ID
     * @param instId         流程实例ID
     * @param nextTaskTypeId 下级节点类型ID
     * @param nextNodeDefId  下级节点定义Id
     * @return 下级明细任务ID（任务创建失败时为0）  -1 下级节点已创建或尚有节点未完成，不做处理的状态；-2 存在未完成的并行节点，不做处理的状态；-3 流程结束的状态
     */
    public long createNewNode(long sscId, long billTypeId, String billId, String workFlowId,
                              long flowDefId, long instId, long nextTaskTypeId, String nextNodeDefId) throws Exception {

        // 判断下级节点是否已经创建
        if (isNextNodeExists(instId, nextNodeDefId)) {
            // Each completing parent of a join node calls this method, so after the node is first
            // created, later calls stop here and no duplicate task is created.
            log.info("ParTaskNodeServiceImpl.createNewNode\uff1a\u4e0b\u7ea7\u8282\u70b9\u5df2\u7ecf\u521b\u5efa\uff0c\u4e0d\u4f5c\u5904\u7406, instId:" + instId + ", nextNodeDefId:" + nextNodeDefId);
            return -1;
        }

        // 判断本次任务完成后需要执行的并行任务是否都已完成
        boolean parTaskComplete = isParTaskComplete(flowDefId, instId, nextNodeDefId);

        // 若还存在未完成的并行任务，则不作处理
        if (!parTaskComplete) {
            log.info("ParTaskNodeServiceImpl.createNewNode\uff1a\u5b58\u5728\u672a\u5b8c\u6210\u7684\u5e76\u884c\u8282\u70b9\uff0c\u4e0d\u4f5c\u5904\u7406, flowDefId:" + flowDefId + ", instId:" + instId + ", nextNodeDefId:" + nextNodeDefId);
            return -2;
        }

        // 没有下级节点，流程结束
        if (nextTaskTypeId == 0 || StringUtils.isEmpty(nextNodeDefId)) {
            //判断是否所有节点都已完成
            if (!isAllNodeComplete(flowDefId, instId)) {
                return -1;
            }

            log.info("ParTaskNodeServiceImpl.createNewNode\uff1a\u6d41\u7a0b\u7ed3\u675f");
            // The instance is marked successful before its runtime rows are removed.
            parTaskFlowInstService.updateInstStatus(instId, FlowInstEnum.SUCCESS);
            // 清空节点运行时表
            clearCurNodeTable(instId, nextNodeDefId);
            return -3;
        }

        // 创建任务
        log.info("ParTaskNodeServiceImpl.createNewNode\uff1a\u51c6\u5907\u521b\u5efa\u4e0b\u7ea7\u8282\u70b9");
        // A result of 0 means the task was not created; in that case no instance node or runtime
        // row is written and 0 is returned.
        long taskId = TaskFactory.createTaskByParTask(nextTaskTypeId, billTypeId, billId, workFlowId);

        if (taskId != 0L) {
            QFilter instIdFilter = new QFilter("instid", "=", instId);
            QFilter nextNodeDefIdFilter = new QFilter("nextnodedefid", "=", nextNodeDefId);
            // 查询父任务
            DataSet parentNodes = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "task_partaskcurnode", "curtaskid, curnodedefid",
                    new QFilter[]{instIdFilter, nextNodeDefIdFilter}, null);

            // 组装子任务
            List<DynamicObject> nodeList = new ArrayList<>();
            // When no runtime row points at the node, a single instance node is built with parent
            // type and parent task both set to 0.
            if (parentNodes.isEmpty()) {
                long parentTaskId = 0;
                long parentNodeTypeId = 0;
                DynamicObject nodeInst = getNodeInst(instId, taskId, nextTaskTypeId, nextNodeDefId, parentNodeTypeId, parentTaskId);
                nodeList.add(nodeInst);
            }
            // A node with several parents gets one instance node per parent, all sharing the same
            // taskId. For example, a join with 3 parents produces 3 rows for one task.
            for (Row parentNode : parentNodes) {
                long parentTaskId = parentNode.getLong("curtaskid");
                String parentDefId = parentNode.getString("curnodedefid");
                // The parent's task type is parsed from the suffix of its node definition id.
                long parentNodeTypeId = getTaskTypeIdFromNodeDefId(parentDefId);
                DynamicObject nodeInst = getNodeInst(instId, taskId, nextTaskTypeId, nextNodeDefId, parentNodeTypeId, parentTaskId);
                nodeList.add(nodeInst);
            }

            // 保存子任务
            log.info("save task_partaskinstnode \uff1anodeList = {}", nodeList.size());
            // All instance nodes are saved in one call, so a join's rows are written together.
            SaveServiceHelper.save(nodeList.toArray(new DynamicObject[0]));

            // 更新运行时表
            clearCurNodeTable(instId, nextNodeDefId);
            // Every instance node in the list gets rows for each child. For example, 2 parent rows
            // and 2 children give 4 runtime rows with the same curtaskid, which isParTaskComplete
            // counts once because it counts distinct task ids.
            insertNewDataToCurNodeTable(flowDefId, nodeList);
        }

        return taskId;
    }

    /**
     * 审批后，将节点的taskId更新为历史任务ID
     *
     * @param taskId    任务ID
     * @param taskHisId 历史任务ID
     */
    public void updateNodeTaskIdAfterApproval(Long taskId, Long taskHisId) {

        // Every instance node row of the task is repointed to the history id; a join node can have
        // several such rows. If no row matches, an empty array is saved.
        QFilter taskIdFilter = new QFilter("taskid", "=", taskId);
        DynamicObject[] instNodes = BusinessDataServiceHelper.load("task_partaskinstnode", "taskid", new QFilter[]{taskIdFilter});
        for (DynamicObject node : instNodes) {
            node.set("taskid", taskHisId);
        }
        SaveServiceHelper.save(instNodes);
    }


    /**
     * Marks both the instance node rows and the runtime rows of the task as completed.
     * isParTaskComplete counts only completed runtime rows, so this must run before createNewNode
     * is called for the next node.
     */
    @Override
    public void updateTableAfterNodeTaskComplete(long taskId) {

        // 更新实例节点表，修改状态为已完成
        log.info("ParTaskNodeServiceImpl.nodeTaskComplete\uff1a\u66f4\u65b0\u5b9e\u4f8b\u8282\u70b9\u8868\uff0ctaskId = " + taskId + " \u7684\u8282\u70b9\u72b6\u6001\u6539\u4e3a \u5df2\u5b8c\u6210");
        QFilter taskIdFilter = new QFilter("taskid", "=", taskId);
        DynamicObject[] instNodes = BusinessDataServiceHelper.load("task_partaskinstnode", "state", new QFilter[]{taskIdFilter});
        for (DynamicObject node : instNodes) {
            node.set("state", InstNodeEnum.COMPLETED.getValue());
        }
        SaveServiceHelper.save(instNodes);

        // 更新节点运行时表，修改状态为已完成
        log.info("ParTaskNodeServiceImpl.nodeTaskComplete\uff1a\u66f4\u65b0\u8fd0\u884c\u65f6\u8868\uff0ctaskId = " + taskId + " \u7684\u8282\u70b9\u72b6\u6001\u6539\u4e3a \u5df2\u5b8c\u6210");
        taskIdFilter = new QFilter("curtaskid", "=", taskId);
        DynamicObject[] curNodes = BusinessDataServiceHelper.load("task_partaskcurnode", "status", new QFilter[]{taskIdFilter});
        for (DynamicObject node : curNodes) {
            node.set("status", CurNodeEnum.COMPLETED.getValue());
        }
        SaveServiceHelper.save(curNodes);
    }

    /**
     * Ends the whole instance from one task and sets the flow status that the caller passes in.
     */
    @Override
    public void flowInstFinish(long taskId, FlowInstEnum flowInstEnum) {

        // 更新流程实例状态
        QFilter taskIdFilter = new QFilter("taskid", "=", taskId);
        // The instance id is taken from the first instance node row of the task, since all rows of
        // one task are written with the same instance id.
        DynamicObject[] instNodes = BusinessDataServiceHelper.load("task_partaskinstnode", "instantid",
                new QFilter[]{taskIdFilter});
        // With no node for the task, neither the instance status nor any runtime row is changed.
        if (instNodes.length == 0) {
            log.info("ParTaskNodeServiceImpl.nodeTaskComplete\uff1a\u672a\u67e5\u5230taskId\u4e3a " + taskId + " \u7684\u5b9e\u4f8b\u8282\u70b9");
            return;
        }

        // The status update happens before the node states change and before the runtime rows are
        // deleted.
        long instId = instNodes[0].getLong("instantid");
        parTaskFlowInstService.updateInstStatus(instId, flowInstEnum);

        // 更新节点，作废其他节点
        QFilter instIdFilter = new QFilter("instantid", "=", instId);
        // Only processing nodes are changed; completed nodes keep their state.
        QFilter stateFilter = new QFilter("state", "=", InstNodeEnum.PROCESSING.getValue());
        instNodes = BusinessDataServiceHelper.load("task_partaskinstnode", "taskid, state",
                new QFilter[]{instIdFilter, stateFilter});
        for (DynamicObject node : instNodes) {
            // The task that ended the flow is marked RETURN on REPULSE and FAILED on any other
            // status; every other processing node becomes TERMINATION.
            if (node.getLong("taskid") == taskId) {
                // 作废终止或回审的节点
                if (FlowInstEnum.REPULSE == flowInstEnum) {
                    node.set("state", InstNodeEnum.RETURN.getValue());
                } else {
                    node.set("state", InstNodeEnum.FAILED.getValue());
                }
            } else {
                // 作废其他节点
                node.set("state", InstNodeEnum.TERMINATION.getValue());
            }
        }
        SaveServiceHelper.save(instNodes);

        // 清空运行时表对应的流程实例的数据
        instIdFilter = new QFilter("instid", "=", instId);
        // All runtime rows of the instance are removed, not only those tied to this task.
        DeleteServiceHelper.delete("task_partaskcurnode", new QFilter[]{instIdFilter});
    }

    /**
     * 判断流程实例完成的节点数是否已达到流程定义节点的总数
     *
     * @param flowDefId  流程定义ID
     * @param flowInstId 流程实例ID
     * @return boolean
     */
    @Override
    public boolean isAllNodeComplete(long flowDefId, long flowInstId) throws Exception {

        // Completed instance nodes are counted by distinct taskid, because a join node has one row
        // per parent. For example, with 4 definition nodes, a join stored as 2 rows under one task
        // still gives a count of 4, so the result is true.
        QFilter instIdFilter = new QFilter("instantid", "=", flowInstId);
        QFilter stateFilter = new QFilter("state", "=", InstNodeEnum.COMPLETED.getValue());
        DataSet nodeTaskIdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "task_partaskinstnode", "taskid", new QFilter[]{instIdFilter, stateFilter}, null);
        int completeNodeNum = nodeTaskIdDataSet.count("taskid", true);
        int defNodeNum = parTaskFlowService.getNodeNumber(flowDefId);

        return completeNodeNum == defNodeNum;
    }

    /**
     * 判断当前节点是否是最后一个结束节点
     *
     * @param flowDefId  流程定义ID
     * @param flowInstId 流程实例ID
     * @return boolean
     * @throws Exception 异常
     */
    @Override
    public boolean isLastNode(long flowDefId, long flowInstId) throws Exception {
        // Uses the same distinct count but is true when exactly one node is still missing. For
        // example, 4 completed out of 5 definition nodes gives true.
        QFilter instIdFilter = new QFilter("instantid", "=", flowInstId);
        QFilter stateFilter = new QFilter("state", "=", InstNodeEnum.COMPLETED.getValue());
        DataSet nodeTaskIdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "task_partaskinstnode", "taskid", new QFilter[]{instIdFilter, stateFilter}, null);
        int completeNodeNum = nodeTaskIdDataSet.count("taskid", true);
        int defNodeNum = parTaskFlowService.getNodeNumber(flowDefId);

        return completeNodeNum == defNodeNum - 1;
    }

    /**
     * 判断下级节点是否已经创建
     *
     * @param instId        流程实例ID
     * @param nextNodeDefId 节点定义ID
     * @return boolean
     */
    public boolean isNextNodeExists(long instId, String nextNodeDefId) {

        // createNewNode saves every parent row of a node under the same nodedefid, so finding any
        // one row means the node has already been created.
        QFilter instIdFilter = new QFilter("instantid", "=", instId);
        QFilter nodeDefIdFilter = new QFilter("nodedefid", "=", nextNodeDefId);
        return QueryServiceHelper.exists("task_partaskinstnode", new QFilter[]{instIdFilter, nodeDefIdFilter});
    }

    /**
     * 明细任务创建失败后，更改流程实例状态为已失败，并清空本次需要创建的下级节点的运行时信息
     *
     * @param instId        流程实例ID
     * @param nextNodeDefId 下级节点定义ID
     */
    public void updateTableAfterCreateParTaskFailed(long instId, String nextNodeDefId) {

        // 流程状态修改为已失败
        parTaskFlowInstService.updateInstStatus(instId, FlowInstEnum.FAILED);

        // 清除运行时表
        clearCurNodeTable(instId, nextNodeDefId);
    }

    /**
     * 根据taskId, 获取流程实例ID
     *
     * @param taskId 任务实例ID
     * @return 流程实例ID，未找到时为0
     */
    @Override
    @SdkDeprecated
    public long getInstIdByTaskId(long taskId) {

        QFilter taskIdFilter = new QFilter("taskid", "=", taskId);
        // queryOne yields one matching row; when none matches, 0 is returned.
        DynamicObject instant = QueryServiceHelper.queryOne("task_partaskinstnode", "instantid", new QFilter[]{taskIdFilter});
        if (instant == null) {
            return 0;
        }
        return instant.getLong("instantid");
    }

    /**
     * 获取下级节点的信息
     *
     * @param taskId     当前任务ID
     * @param workFlowId 流程ID
     * @return 下级节点消息列表，没有运行时数据时为null
     */
    public List<ParTaskMessage> getNextNodeMsg(long taskId, long workFlowId) {

        // Builds one message per runtime row of the task, which means one per child node
        // definition. It returns null, not an empty list, when the task has no runtime rows.
        QFilter taskIdFilter = new QFilter("curtaskid", "=", taskId);
        DynamicObject[] curNodeList = BusinessDataServiceHelper.load("task_partaskcurnode", "instid, nextnodedefid", new QFilter[]{taskIdFilter});
        if (curNodeList.length == 0) {
            return null;
        }

        // All runtime rows of one task carry the same instance, so the bill and flow data are
        // loaded once from the first row.
        long instId = curNodeList[0].getLong("instid");
        DynamicObject inst = BusinessDataServiceHelper.loadSingle(instId, "task_partaskinst", "sscid.id,billtype.id,billid,flowcode.id");
        long sscId = inst.getLong("sscid.id");
        long billTypeId = inst.getLong("billtype.id");
        String billId = inst.getString("billid");
        long flowDefId = inst.getLong("flowcode.id");

        // 10 is only the starting capacity; the list grows to the number of runtime rows.
        List<ParTaskMessage> msgList = new ArrayList<>(10);

        for (DynamicObject nodeObj : curNodeList) {
            String nextNodeDefId = nodeObj.getString("nextnodedefid");
            long taskTypeId = 0L;
            // An empty next node id keeps type 0, which createNewNode reads as the end of the
            // flow. Parsing an empty id would throw NumberFormatException.
            if (StringUtils.isNotEmpty(nextNodeDefId)) {
                taskTypeId = getTaskTypeIdFromNodeDefId(nextNodeDefId);
            }
            ParTaskMessage msg = new ParTaskMessage(sscId, billTypeId, billId, flowDefId, instId, taskTypeId, nextNodeDefId, workFlowId);
            msgList.add(msg);
        }
        return msgList;
    }

    /**
     * 根据节点定义Id截取出节点类型Id
     *
     * @param nodeDefId 节点定义Id
     * @return 节点类型Id
     */
    @Override
    public long getTaskTypeIdFromNodeDefId(String nodeDefId) {
        // Takes the digits after the last underscore, so "a_b_1024" gives 1024. With no underscore
        // the index is -1 and the whole string is parsed. A non-numeric suffix throws
        // NumberFormatException.
        int index = nodeDefId.lastIndexOf('_');
        return Long.parseLong(nodeDefId.substring(index + 1));
    }

    /**
     * 根据任务更新节点的审批人、处理时间、状态和审批意见
     *
     * @param node  节点对象
     * @param task  任务对象
     * @param state 审批状态
     * @return 更新后的节点，出错时为更新前的副本
     */
    @Override
    public DynamicObject updateNodeInfo(DynamicObject node, DynamicObject task, AuditStateEnum state) {

        // A null node or task leaves the node unchanged and returns it as given.
        if (null == node || null == task) {
            return node;
        }

        // Starts as the node itself, so if the clone itself throws, the original node is returned.
        DynamicObject nodeTmp = node;
        try {
            //如果抛异常，则还原
            nodeTmp = (DynamicObject) OrmUtils.clone(node, node.getDataEntityType(), true, false);
            // For TODEL the bill and workflow ids come from the task. A null or non-numeric
            // assignid throws, and the catch returns the copy.
            if (AuditStateEnum.TODEL == state) {
                node.set("billid", task.get("billid"));
                node.set("workflowid", Long.valueOf(task.getString("assignid")));
            }

            log.info("\u66f4\u6539\u6d41\u7a0b\u8282\u70b9\u5ba1\u6279\u4eba\uff0cpersonid = " + task.get("personid"));

            long personId;
            // personid can come back as a referenced object or as a plain id, so both forms are
            // read.
            if (task.get("personid") instanceof DynamicObject) {
                personId = task.getLong("personid.id");
            } else {
                personId = task.getLong("personid");
            }
            node.set("personid", personId);
            node.set("dealdate", new Date());
            node.set("taskstate", state.getState());
            // Only these four states store the approval message, cut to 1020 characters; a
            // 1500-character message keeps its first 1020. A null message throws, and the catch
            // returns the copy.
            if (state == AuditStateEnum.PASS || state == AuditStateEnum.NOPASS
                    || state == AuditStateEnum.REPULSE || state == AuditStateEnum.RETURN) {
                String msg = task.getString("apprevalmessage");
                // 审批意见最多保留前1020个字符
                node.set("auditmsg", msg.substring(0, msg.length() > 1020 ? 1020 : msg.length()));
            } else {
                node.set("auditmsg", "");
            }
            // An in-process task whose raw state equals the string "10" is recorded with the TODEL
            // state. A state that is not a String never matches.
            if (state == AuditStateEnum.INPROCESS) {
                //任务状态为10时，节点状态改为TODEL
                Object realState = task.get("state");
                if ("10".equals(realState)) {
                    node.set("taskstate", AuditStateEnum.TODEL.getState());
                }
            }
        } catch (Exception e) {
            // On any failure the copy taken before the changes is returned.
            log.error("updateNodeInfo", e);
            return nodeTmp;
        }

        return node;
    }

    /**
     * 组装一个节点对象
     *
     * @param instId           流程实例ID
     * @param taskId           任务ID
     * @param taskTypeId       节点类型ID
     * @param nodeDefId        节点定义ID
     * @param parentTaskTypeId 父节点类型ID
     * @param parentTaskId     父任务ID
     * @return 节点对象
     */
    private DynamicObject getNodeInst(long instId, long taskId, long taskTypeId, String nodeDefId, long parentTaskTypeId, long parentTaskId) {

        // A new instance node always starts in PROCESSING state with the current time as its
        // creation date.
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject("task_partaskinstnode");
        node.set("instantid", instId);
        node.set("taskid", taskId);
        node.set("type", taskTypeId);
        node.set("nodedefid", nodeDefId);
        node.set("parenttype", parentTaskTypeId);
        node.set("parenttaskid", parentTaskId);
        node.set("state", InstNodeEnum.PROCESSING.getValue());
        node.set("createdate", new Date());

        //尝试更新节点中的审批人等字段，失败时只记录日志
        try {
            // Fills approver, bill and workflow fields from the task. If the load fails, the node
            // keeps only the base fields set above.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task", "id, billid, assignid, personid, state, apprevalmessage");
            node = updateNodeInfo(node, task, AuditStateEnum.TODEL);
        } catch (Exception e) {
            log.error("getNodeInst=> taskid: " + taskId, e);
        }

        return node;
    }

    /**
     * 判断下级节点是否可以创建
     *
     * @param flowDefId     流程定义ID
     * @param instId        流程实例ID
     * @param nextNodeDefId 下级节点定义ID
     * @return boolean
     */
    private boolean isParTaskComplete(long flowDefId, long instId, String nextNodeDefId) throws Exception {

        // 判断本次任务完成后需要执行的并行任务是否都已完成
        // 获取下级节点的父节点个数，如果是结束节点，则是流程定义的最末节点个数
        int parentNumber;
        // An empty next node id means the flow end, so the expected parent count is the number of
        // end nodes in the definition; otherwise it is the parent count of the next node.
        if (StringUtils.isEmpty(nextNodeDefId)) {
            parentNumber = parTaskFlowService.getEndNode(flowDefId).size();
        } else {
            parentNumber = parTaskFlowService.getParentNumber(flowDefId, nextNodeDefId);
        }

        // 查询父节点完成情况，如果已完成，则存在该下级节点对应的数据
        QFilter instIdFilter = new QFilter("instid", "=", instId);
        QFilter nextNodeDefIdFilter = new QFilter("nextnodedefid", "=", nextNodeDefId);
        QFilter statusFilter = new QFilter("status", "=", CurNodeEnum.COMPLETED.getValue());
        // Counts the distinct parent tasks whose completed runtime rows point at the next node.
        // For example, a join with 3 parents and 2 completed gives 2 != 3, so the result is false.
        // The test needs exact equality.
        int taskIdNum = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "task_partaskcurnode", "curtaskid",
                new QFilter[]{instIdFilter, nextNodeDefIdFilter, statusFilter}, null).count("curtaskid", true);

        return taskIdNum == parentNumber;
    }

    /**
     * 清除运行时表数据
     *
     * @param instId        流程实例ID
     * @param nextNodeDefId 下级节点定义ID
     * @return 删除的行数
     */
    private int clearCurNodeTable(long instId, String nextNodeDefId) {

        log.info("ParTaskNodeServiceImpl.clearCurNodeTable() \uff1ainstId = {}, nextNodeDefId = {}", instId, nextNodeDefId);

        // 清除下级节点或当前节点为该节点定义的运行时数据
        QFilter instIdFilter = new QFilter("instid", "=", instId);
        // The OR removes both the rows that led into the node and the rows where the node is
        // itself the current node.
        QFilter nextNodeDefIdFilter = new QFilter("nextnodedefid", "=", nextNodeDefId)
                .or(new QFilter("curnodedefid", "=", nextNodeDefId));
        // Returns the deleted row count; createNewNode and updateTableAfterCreateParTaskFailed
        // ignore it.
        return DeleteServiceHelper.delete("task_partaskcurnode", new QFilter[]{instIdFilter, nextNodeDefIdFilter});
    }

    /**
     * 任务结束后，插入运行时表数据
     *
     * @param flowDefId 流程定义ID
     * @param nodeList  节点列表
     * @return 保存结果
     */
    private Object[] insertNewDataToCurNodeTable(long flowDefId, List<DynamicObject> nodeList) throws Exception {

        //一个节点可能对应多个下级节点，每个下级节点插入一条数据
        log.info("ParTaskNodeServiceImpl.insertNewDataToCurNodeTable() \uff1aflowDefId = {}, nodeList = {}", flowDefId, nodeList.size());
        // Each node gets one PROCESSING runtime row per child definition, so a node with children
        // B and C gets 2 rows.
        List<DynamicObject> curNodeList = new ArrayList<>();
        for (DynamicObject node : nodeList) {
            // 根据当前的nodeDefId，查询流程定义的下级节点
            List<String> nextNodeDefIdList = parTaskFlowService.getChildId(flowDefId, node.getString("nodedefid"));
            for (String nextNodeDefId : nextNodeDefIdList) {
                DynamicObject curNode = BusinessDataServiceHelper.newDynamicObject("task_partaskcurnode");
                curNode.set("instid", node.getLong("instantid"));
                curNode.set("curtaskid", node.getLong("taskid"));
                curNode.set("curnodedefid", node.getString("nodedefid"));
                curNode.set("status", CurNodeEnum.PROCESSING.getValue());
                curNode.set("nextnodedefid", nextNodeDefId);
                curNodeList.add(curNode);
            }

            //没有下级节点时，插入一条下级节点为空的运行时数据
            if (nextNodeDefIdList.isEmpty()) {
                DynamicObject curNode = BusinessDataServiceHelper.newDynamicObject("task_partaskcurnode");
                curNode.set("instid", node.getLong("instantid"));
                curNode.set("curtaskid", node.getLong("taskid"));
                curNode.set("curnodedefid", node.getString("nodedefid"));
                curNode.set("status", CurNodeEnum.PROCESSING.getValue());
                curNode.set("nextnodedefid", "");
                curNodeList.add(curNode);
            }
        }

        // All runtime rows are saved in one call, and the save result is returned.
        return SaveServiceHelper.save(curNodeList.toArray(new DynamicObject[0]));
    }
}
