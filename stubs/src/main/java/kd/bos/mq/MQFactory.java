// Stand-in for the host platform's MQ factory: a publish is recorded and handed at once to the consumers registered for the queue.
package kd.bos.mq;

import standin.Host;
import standin.Registry;
import standin.Store;
import standin.Trace;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                String messageId = String.valueOf(Store.newId());
                Trace.record("publish " + region + "/" + queue + " " + messageId + ": " + Host.show(message));
                MessageAcker acker = new MessageAcker() {
                    @Override
                    public void ack(String id) {
                        Trace.record("ack " + id);
                    }

                    @Override
                    public void discard(String id) {
                        Trace.record("discard " + id);
                    }
                };
                // Consumers run inside publish with resend always false, so a consumer's exception
                // reaches the publisher, unlike a real broker's delivery.
                for (Object consumer : Registry.instances("mq." + queue)) {
                    ((MessageConsumer) consumer).onMessage(message, messageId, false, acker);
                }
            }

            @Override
            public void close() {
            }
        };
    }
}
