// Stand-in for the host platform's MQ publisher of one queue.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}
