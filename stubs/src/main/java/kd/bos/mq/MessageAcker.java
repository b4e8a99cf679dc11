// Stands in for the platform's MQ acknowledgement of one delivered message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);
}
