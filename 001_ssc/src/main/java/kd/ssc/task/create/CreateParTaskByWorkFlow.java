/*
 * Starts parallel tasks for a bill in two stages. publishInialMessage finds the parallel flow
 * definition for the bill type's shared service center and creates a flow instance. It checks that
 * the caller's task types cover every start node's task type, then publishes one ParTaskMessage
 * per start node. createTask stores the ids and operations in fields and runs the inherited
 * creation logic. The overridden hooks load the bill type, task type and bill data, close earlier
 * unfinished instances for the same bill, and update workflow messages for the new task.
 */
package kd.ssc.task.create;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.enums.Source;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.task.face.ICreateTask4Rule;
import kd.ssc.task.partask.ParTaskMessage;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.partask.factory.PublisherFactory;
import kd.ssc.task.partask.service.ParTaskFlowInstService;
import kd.ssc.task.partask.service.ParTaskFlowService;
import kd.ssc.task.partask.service.ParTaskNodeService;
import kd.ssc.task.partask.service.impl.ParTaskFlowInstServiceImpl;
import kd.ssc.task.partask.service.impl.ParTaskFlowServiceImpl;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;

public class CreateParTaskByWorkFlow extends AbstractCreateTask implements ICreateTask4Rule {

	private static final Log log = LogFactory.getLog(CreateParTaskByWorkFlow.class);

	/**
	 * taskTypeID and billTypeID are per-instance state set by createTask or publishInialMessage
	 * and read by the hooks, so each call overwrites the previous values.
	 */
	private long taskTypeID;
	private long billTypeID;

	@Override
	protected DynamicObject getBillType() {
		return BusinessDataServiceHelper
				.loadSingle(billTypeID, "task_taskbill");
	}

	@Override
	protected DynamicObject getTaskType() {
		return BusinessDataServiceHelper.loadSingle(taskTypeID, "task_tasktype");
	}

	@SdkDeprecated
	public boolean publishInialMessage(String billId, Long billTypeId, Long[] taskTypeIds, long workFlowId) {

		if(!QueryServiceHelper.exists("task_taskbill", billTypeId)) {
			log.error("业务单据类型不存在，无法创建任务, entityName:" + "task_taskbill" + ", billTypeId:" + billTypeId);
			return false;
		}

		// Stored before the definition lookup so that the lookup and every message built below use
		// this bill type.
		this.billTypeID = billTypeId;

		DynamicObject taskBillDo = BusinessDataServiceHelper
				.loadSingle(billTypeId, "task_taskbill", "id,ssccenter.id");

		long sscId = taskBillDo.getLong("ssccenter.id");
		ParTaskFlowService defService = new ParTaskFlowServiceImpl();
		Long defId = defService.findParTaskFlowDef(sscId, billTypeID);
		// findParTaskFlowDef signals a missing definition with -1.
		if(defId.longValue() == -1L){
			log.error("并行任务流程定义不存在，无法创建任务, flowDefId:" + defId
					+ ", sscId:" + sscId + ", billTypeID:" + billTypeID);
			return false;
		}

		ParTaskFlowInstService instService = new ParTaskFlowInstServiceImpl();

		// 建立流程实例
		long instId = instService.CreateParTaskIns(sscId, billTypeID, billId, defId, workFlowId);

		// 获取流程定义的起始节点, 并检查任务类型的匹配
		List<String> startNodeId = null;
		try {
			startNodeId = defService.getStartNode(defId);
		} catch (Exception e) {
			log.error("流程定义不存在, flowDefId:" + defId
					+ ", sscId:" + sscId + ", billTypeID:" + billTypeID, e);
			return false;
		}

		// Example: caller types {101, 102} and start nodes mapping to 101 and 102 match. A start
		// node mapping to 103 makes this false. Extra caller types are allowed.
		if(!isMatchedTaskType(taskTypeIds, startNodeId)){
			log.error("任务类型不匹配，无法创建任务, taskTypeIds:"
					+ Arrays.asList(taskTypeIds) + ", startNodeId:" + startNodeId);
			return false;
		}

		// 然后生成对应的推送消息

		ParTaskNodeService nodeService = new ParTaskNodeServiceImpl();

		List<ParTaskMessage> msgList = new ArrayList<>(10);
		// Each start node gets a message carrying its own task type and node id, together with the
		// shared instance id and workflow id.
		for(String nodeDefId : startNodeId){

			long nodeTaskType = nodeService.getTaskTypeIdFromNodeDefId(nodeDefId);
			ParTaskMessage msg = new ParTaskMessage(sscId, billTypeID, billId, defId, instId, nodeTaskType, nodeDefId, workFlowId);
			msgList.add(msg);
		}

		MessagePublisher parTaskPub = PublisherFactory.getParTaskPub();
		// A publish failure is logged and the method returns false; messages sent before the
		// failure stay sent.
		try {
			for(ParTaskMessage msg : msgList){
				parTaskPub.publish(msg);
			}
		} catch (Exception e){
		    log.error("MQ publish occurred exception: " + e.getMessage(), e);
		    return false;
		} finally {
			// The publisher is closed on success and on failure alike.
			parTaskPub.close();
		}

		return true;
	}

	/**
	 * assignID is later parsed with Long.valueOf in isTaskExist, so it must hold a numeric
	 * workflow id.
	 */
	public long createTask(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber,
						   String reverseOprtNumber, long taskSubjectID, String assignID) {
		this.assignID = assignID;
		return createTask(taskTypeID, billTypeID, billID, sscID, executeOprtNumber, reverseOprtNumber, taskSubjectID);
	}


	public long createTask(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber,
		String reverseOprtNumber, long taskSubjectID) {
		this.taskTypeID = taskTypeID;
		this.billTypeID = billTypeID;
		super.billID = billID;
		super.executeOprt = executeOprtNumber;
		super.reverseOprt = reverseOprtNumber;
		// Tasks created through this class are always flagged as not coming from an external
		// system.
		this.isFromExternalSystem = false;
		return super.createTask();
	}

	@Override
	protected void afterPrepareTaskData() {

		// The bill is loaded from the entity named by the bill type's bindbill.number, with billID
		// parsed as a long, so billID must be numeric.
		source = Source.ParTask.getValue();
		extenderp = CreateTaskByWorkflow.setExtendErp(billTypeID);
		billData = BusinessDataServiceHelper.loadSingle(Long.valueOf(super.billID),
				billType.getString("bindbill.number"));
		super.doSetApplier();
	}

	@Override
	protected boolean isTaskExist(){
		// 设置实例的状态
		QFilter[] qFilters = {
				new QFilter("billtype", "=", billType.getPkValue()),
				new QFilter("billid", "=", Long.valueOf(billID)),
				new QFilter("ptstatus", "=", FlowInstEnum.PROCESSING.getValue()),
				new QFilter("workflowid", "not in", new Long[]{Long.valueOf(assignID), 0L}),
		};

		DynamicObject[] insts = BusinessDataServiceHelper.load("task_partaskinst", "id, ptstatus", qFilters);
		if(insts == null || insts.length == 0){
			return false;
		}

		// 此时说明有一些之前创建的实例没有及时完结，需要关闭处理
		Set<Long> instIdSet = new HashSet<>(insts.length);
		for(DynamicObject inst : insts){
			instIdSet.add((Long) inst.getPkValue());
			// The FAILED status is only set in memory here; it is written by one of the saves
			// below.
			inst.set("ptstatus", FlowInstEnum.FAILED.getValue());
		}

		// 处理对应的节点
		QFilter[] nodeFilter = {
				new QFilter("instantid", "in", instIdSet),
		};

		DynamicObject[] nodes = BusinessDataServiceHelper
				.load("task_partaskinstnode", "taskid,state", nodeFilter);

		// Instances with no nodes are saved on their own, outside the transaction used below.
		if(nodes == null || nodes.length == 0){
			SaveServiceHelper.save(insts);
			return false;
		}


		Set<Long> taskIdSet = new HashSet<>(nodes.length);
		for(DynamicObject node : nodes){
			// Every node's task is queued for deletion whatever its state, but only PROCESSING
			// nodes change state. With one PROCESSING node and one finished node, both tasks are
			// deleted and only the first node becomes FAILED.
			taskIdSet.add((Long)node.get("taskid"));
			if(node.getInt("state") == InstNodeEnum.PROCESSING.getValue()){
				node.set("state", InstNodeEnum.FAILED.getValue());
			}
		}

		QFilter[] taskFilter = {
				new QFilter("id", "in", taskIdSet)
		};

		// Instance saves, node saves and the task delete share one transaction, so a failure in
		// any of them rolls back all three.
		try(TXHandle h = TX.required(this.getClass().getName() + "isTaskExistSave")){
			try {

				SaveServiceHelper.save(insts);
				SaveServiceHelper.save(nodes);

				DeleteServiceHelper.delete("task_task", taskFilter);

			} catch (Exception e){

				h.markRollback();
				log.error("CreateParTaskByWorkFlow.isTaskExistSave1:同步实例状态失败", e);
				// On rollback, true is returned and the sync event below is not sent.
				return true;
			}
		}

		if(CollectionUtils.isNotEmpty(taskIdSet)) {
			// 推送数据同步消息
			Long sscId = task.getLong("sscid.id");
			List<Long> taskIdList = new ArrayList<>(taskIdSet);
			SscEventDistributor
					.taskSyncData("task_task", DataChangeTypeEnum.DELETE, sscId, taskIdList);
		}

		return false;
	}

	/**
	 * 判断外部系统中创建的任务类型是否匹配
	 *
	 * @param taskTypeids 任务类型数组, 从外部系统中传入进来, 必须提供
	 * @param startNodeDefIds 并行任务的开始流程定义节点id
	 * @return 是否匹配, 返回true表示匹配
	 */
	private boolean isMatchedTaskType(Long[] taskTypeids, List<String> startNodeDefIds ){

		ParTaskNodeService nodeService = new ParTaskNodeServiceImpl();

		List<Long> startNodeTaskTypeId = new ArrayList<>(10);
		for(String nodeDefId : startNodeDefIds){
			startNodeTaskTypeId.add(nodeService.getTaskTypeIdFromNodeDefId(nodeDefId));
		}

		// Matching means every start-node task type appears in taskTypeids; an empty start node
		// list always matches.
		return Arrays.asList(taskTypeids).containsAll(startNodeTaskTypeId);
	}


	@Override
	protected void afterCreateTask() {
		// The new task's workflow message is updated before the inherited after-create step runs.
		CreateTaskByWorkflow.updateTaskMsgWorkflow(task.getLong("id"));
		super.afterCreateTask();
	}
}
