// Stand-in for the host platform's MQ consumer: registered under `mq.<queue>` in host-registry.properties.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
