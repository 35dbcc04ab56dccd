/*
 * Supplies the publisher for multi-level task messages, which ParTaskConsumer consumes.
 */
package kd.ssc.task.partask.factory;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 多级任务消息的发布者，消息由 ParTaskConsumer 消费。
 */
public class PublisherFactory {

    public static final String PARTASK_QUEUE = "kd.ssc.task.ssc_partask_queue";

    public static MessagePublisher getParTaskPub() {
        // A new simple publisher for PARTASK_QUEUE is requested on each call.
        return MQFactory.get().createSimplePublisher("ssc", PARTASK_QUEUE);
    }
}
