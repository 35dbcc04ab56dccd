// Stand-in for the host platform's MQ acknowledgement handle given to a consumer.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
