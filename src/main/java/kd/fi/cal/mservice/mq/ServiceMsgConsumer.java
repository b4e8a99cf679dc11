package kd.fi.cal.mservice.mq;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.cal.mservice.CalBizServiceImpl;
import kd.fi.cal.mservice.CalCheckServiceImpl;
import kd.fi.cal.mservice.api.ICalService;

/**
 * 核算服务消息的消费者（队列 fi.cal.mservice[_n]）：把消息中序列化的单据还原，按服务类型同步处理
 */
public class ServiceMsgConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(ServiceMsgConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
        ServiceMessageInfo msg = (ServiceMessageInfo) message;
        try {
            Map params = msg.getParams();
            DynamicObject[] bills = msg.getBizBills();
            Object billStr = params == null ? null : params.get("bills");
            if (billStr != null && bills != null && bills.length > 0) {
                bills = DynamicObjectSerializeUtil.deserialize((String) billStr, bills[0].getDynamicObjectType());
            }
            getService(msg.getServiceType()).doServiceSync(msg.getActionName(), params, bills);
            acker.ack(messageId);
        } catch (Exception e) {
            logger.error("ServiceMsgConsumer-核算消息处理失败：" + msg.getActionName(), e);
            acker.deny(messageId);
        }
    }

    private static ICalService getService(String serviceType) {
        return "A".equals(serviceType) ? new CalCheckServiceImpl() : new CalBizServiceImpl();
    }
}
