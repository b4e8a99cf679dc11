// Stands in for the platform's MQ publisher of one queue (see MQFactory).
package kd.bos.mq;

public class MessagePublisher {

    private final String region;
    private final String queue;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        MQFactory.get().deliver(region, queue, message);
    }

    /**
     * An empty body in this stub, so closing releases nothing and leaving a publisher open costs
     * nothing here, unlike the platform's publisher, which holds a broker connection that should
     * be closed after use.
     */
    public void close() {
    }
}
