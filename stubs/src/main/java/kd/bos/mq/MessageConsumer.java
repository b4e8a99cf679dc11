// Stands in for the platform's MQ consumer: what a class registered for a queue implements.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker);
}
