/*
 * Consumes multi-level task messages from the queue that PublisherFactory publishes to. Each
 * ParTaskMessage goes to CreateNewPartask to create the next node's task, and a returned id of 0
 * triggers failure handling for that instance and next node.
 */
package kd.ssc.task.partask;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.partask.util.CreateNewPartask;

/**
 * 多级任务队列的消费者：按消息创建下一个任务节点。
 */
public class ParTaskConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(ParTaskConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        ParTaskMessage parTaskMessage = (ParTaskMessage) message;
        try {
            // A null result is not treated as failure; only an explicit 0 is, and any other id is
            // simply acknowledged.
            Long taskId = CreateNewPartask.createNewTask(parTaskMessage);
            // 明细任务创建失败时，实例置为失败并清除本次下级节点的运行时信息
            if (taskId != null && taskId == 0L) {
                new ParTaskNodeServiceImpl().updateTableAfterCreateParTaskFailed(parTaskMessage.getInstanceId(),
                        parTaskMessage.getNextNodeDefId());
            }
            // The message is acknowledged after creation and any failure cleanup, so it is not
            // redelivered once handled.
            acker.ack(messageId);
        } catch (KDException e) {
            log.error("ParTaskConsumer.onMessage: " + e.getMessage(), e);
            // Only KDException is discarded; any other runtime exception leaves onMessage with
            // neither ack nor discard.
            acker.discard(messageId);
        }
    }
}
