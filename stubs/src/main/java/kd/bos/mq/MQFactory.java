// Stands in for the platform's MQ: publishing hands the message, in this process, to the consumer that the app's
// registration (resource cal-mq.properties: queue = consumer class) names for the queue. The message travels as a
// copy (Java serialization), as over the wire. Every published message and every ack or deny is recorded, so a
// run or test can read it. A message published while a consumer runs is only recorded (the broker would deliver it
// later), so a consumer that republishes does not run again within itself.
package kd.bos.mq;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.SerializationUtils;

import kd.bos.exception.KDException;
import kd.bos.host.Host;

public final class MQFactory {

    private static final String REGISTRATION = "cal-mq.properties";
    private static final MQFactory INSTANCE = new MQFactory();

    private final Properties consumers = Host.settings(REGISTRATION);
    private final Map<String, List<Object>> published = new ConcurrentHashMap<>();
    private final Map<String, String> acks = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final ThreadLocal<Boolean> consuming = ThreadLocal.withInitial(() -> false);

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }

    /** The messages published to the queue so far, in order. */
    public List<Object> getPublished(String queue) {
        return published.computeIfAbsent(queue, q -> new ArrayList<>());
    }

    /** "ack" or "deny" for a delivered message, null when the consumer did neither. */
    public String getAck(String messageId) {
        return acks.get(messageId);
    }

    /** An acker that records what the consumer answers. */
    public MessageAcker acker() {
        return new MessageAcker() {
            @Override
            public void ack(String messageId) {
                acks.put(messageId, "ack");
            }

            @Override
            public void deny(String messageId) {
                acks.put(messageId, "deny");
            }
        };
    }

    void deliver(String region, String queue, Object message) {
        getPublished(queue).add(message);
        String consumerClass = consumers.getProperty(queue);
        if (consumerClass == null || consuming.get()) {
            return;
        }
        MessageConsumer consumer;
        try {
            consumer = (MessageConsumer) Class.forName(consumerClass.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, "cannot create consumer of " + queue + ": " + e);
        }
        consuming.set(true);
        try {
            // Every delivery passes redelivered as false, and a denied message is only recorded
            // and never delivered again, so a consumer's redelivery path never runs in this stub,
            // unlike the platform, where a message can arrive again with redelivered true.
            consumer.onMessage(copy(message), region + "-" + queue + "-" + ids.incrementAndGet(), false, acker());
        } finally {
            consuming.set(false);
        }
    }

    private static Object copy(Object message) {
        return message instanceof Serializable ? SerializationUtils.clone((Serializable) message) : message;
    }
}
