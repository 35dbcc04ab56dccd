/*
 * Creates the next node of a multi-level task flow from a queue message, and creates the flow
 * instance first if it does not exist yet. The flow definition must exist. An existing instance
 * must pass validateInsStatus. Only then is ParTaskNodeServiceImpl.createNewNode called. Each
 * failure is thrown as a KDException with its own error code: "-1" for a missing definition, "-2"
 * for a duplicate message, "-3" for a failed or rejected instance, and "-4" for a node-creation
 * error.
 */
package kd.ssc.task.partask.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.partask.ParTaskConsumer;
import kd.ssc.task.partask.ParTaskMessage;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.service.ParTaskFlowInstService;
import kd.ssc.task.partask.service.impl.ParTaskFlowInstServiceImpl;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;

public class
CreateNewPartask {
    private static final Log log = LogFactory.getLog(ParTaskConsumer.class);

    /**
     * 根据消息创建多级任务节点；若任务流程实例不存在，先创建任务流程实例。
     *
     * @param message
     * @return 创建成功的任务节点id
     * @throws KDException
     */
    public static Long createNewTask(ParTaskMessage message) throws KDException {
        // The instance service is used only on the branch where the instance id from the message
        // has no record.
        ParTaskFlowInstService insService = new ParTaskFlowInstServiceImpl();
        // 多级任务流程定义id
        Long defId = message.getDefId();
        // The definition check runs before any instance lookup, so a message with an unknown
        // definition never creates an instance.
        if (!QueryServiceHelper.exists("task_partaskflowdef", defId)) {
            ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("多级任务流程定义不存在。",
                    "ParTaskConsumer_0", "ssc-task-formplugin"));
            throw new KDException(code);
        }

        // 多级任务流程实例id
        Long insId = message.getInstanceId();
        if (QueryServiceHelper.exists("task_partaskinst", insId)) {
            // Only the ptstatus field is loaded, because validateInsStatus reads nothing else.
            DynamicObject insDyo = BusinessDataServiceHelper.loadSingle(insId, "task_partaskinst", "ptstatus");
            ErrorCode errorCode = validateInsStatus(insDyo, message.getNextNodeTypeId());
            if (errorCode != null) {
                // A non-null code stops processing, so no node is created for duplicates or for
                // failed or rejected instances.
                throw new KDException(errorCode);
            }
        } else {
            // 若任务实例不存在，新建任务实例
            log.info("多级任务流程实例不存在，defId = {}, instanceId = {}", defId, insId);
            // The returned id replaces the message's instance id, so the new node below is
            // attached to the newly created instance.
            insId = insService.CreateParTaskIns(
                    message.getSscid(),
                    message.getBillTypeId(),
                    message.getBillId(),
                    message.getDefId(),
                    message.getWorkflowId()
            );
        }

        // 创建下一任务节点
        long taskId = 0;
        try {
            // The workflow id is passed as a String here, while CreateParTaskIns above receives it
            // as read from the message.
            taskId = new ParTaskNodeServiceImpl().createNewNode(
                    message.getSscid(),
                    message.getBillTypeId(),
                    message.getBillId(),
                    String.valueOf(message.getWorkflowId()),
                    message.getDefId(),
                    insId, message.getNextNodeTypeId(), message.getNextNodeDefId()
            );
        } catch (Exception e) {
            log.error("createNewNode e:", e);
            // Any exception from node creation is rethrown with code "-4" and the cause's message,
            // and the original exception is kept as the cause.
            ErrorCode code = new ErrorCode("-4", e.getMessage());
            throw new KDException(e, code);
        }

        return taskId;
    }

    /**
     * 校验实例状态，若已存在相同任务类型的任务节点，判定为重复消息；若创建实例失败、驳回，返回对应错误码
     *
     * @param insDyo     : 任务流程实例dyo
     * @param taskTypeId : 任务类型
     */
    private static ErrorCode validateInsStatus(DynamicObject insDyo, long taskTypeId) {
        // Returns null when node creation may proceed. That covers PROCESSING without a node of
        // this type, and any status other than PROCESSING, FAILED or REPULSE.
        int status = insDyo.getInt("ptstatus");
        ErrorCode errCode = null;
        // 处理中时, 若当前实例下已存在该任务类型的节点，视为重复执行的消息
        if (FlowInstEnum.PROCESSING.getValue() == status) {
            // A node with the same instance and the same task type means the node was already
            // created for this message, so a redelivered message is rejected with "-2".
            QFilter[] qFilters = {new QFilter("instantid", "=", insDyo.getPkValue()),
                    new QFilter("type", "=", taskTypeId)};
            if (QueryServiceHelper.exists("task_partaskinstnode", qFilters)) {
                log.info("重复调用幂等性处理,源自：未ack重发的mq消息");
                errCode = new ErrorCode("-2",
                        ResManager.loadKDString("重复调用幂等性处理", "ParTaskConsumer_3", "ssc-task-formplugin"));
            }
            // 创建实例失败 或 流程被驳回
        } else if (FlowInstEnum.FAILED.getValue() == status || FlowInstEnum.REPULSE.getValue() == status) {
            errCode = new ErrorCode("-3", ResManager.loadKDString(
                    "多级任务实例创建失败，取消创建节点任务。",
                    "ParTaskConsumer_1", "ssc-task-formplugin"));
        }
        return errCode;
    }


}
