/*
 * Consumes service messages from the processing queues. It rebuilds the bills, runs the action
 * synchronously through the check or business service, then acks the message, and it denies the
 * message if anything in the try throws. Bills come from one of three sources: write-off records
 * reloaded by id when params has dyctomap set to "true", bills deserialized from the params string
 * using the first carried bill's type, or the carried bills used unchanged. A new service instance
 * is made for every message.
 */
package kd.fi.cal.mservice.mq;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.cal.common.enums.ActionEnum;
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
            // With null params there is no bills string, so the carried bills are used unchanged.
            Object billStr = params == null ? null : params.get("bills");
            // dyctomap must be the String "true". A Boolean true does not equal it, so such a
            // message takes the other branches.
            if (billStr != null && "true".equals(params.get("dyctomap"))) {
                bills = loadWriteOffRecords(msg.getActionName(), (String) billStr);
            } else if (billStr != null && bills != null && bills.length > 0) {
                // The serialized string needs a type, which the first carried bill supplies. A
                // bills string that arrives with no carried bills is ignored, and the empty or
                // null array passes through.
                bills = DynamicObjectSerializeUtil.deserialize((String) billStr, bills[0].getDynamicObjectType());
            }
            // The action runs to completion before the ack, so an exception thrown by the action
            // leads to deny instead of ack.
            getService(msg.getServiceType()).doServiceSync(msg.getActionName(), params, bills);
            acker.ack(messageId);
        } catch (Exception e) {
            logger.error("ServiceMsgConsumer-核算消息处理失败：" + msg.getActionName(), e);
            // A deny goes out for a bad bills string, a failed reload or a failing action. The
            // action name is logged so the message can be traced.
            acker.deny(messageId);
        }
    }

    /**
     * 核销消息中的核销记录是键值对，按 id 从应付（采购核销）或应收（销售核销）核销记录重新加载
     */
    private static DynamicObject[] loadWriteOffRecords(String actionName, String billStr) {
        // A LinkedHashSet drops duplicate ids and keeps first-seen order, so each record is loaded
        // once.
        Set<Long> ids = new LinkedHashSet<>(16);
        for (Object map : SerializationUtils.fromJsonString(billStr, List.class)) {
            // An entry without an id contributes 0L. A non-numeric id fails the cast and ends in
            // deny.
            ids.add(((Map<?, ?>) map).get("id") == null ? 0L : ((Number) ((Map<?, ?>) map).get("id")).longValue());
        }
        // Only the sale write-off action reads ar_verifyrecord. Every other action name, null
        // included, reads ap_verifyrecord.
        String entityName = ActionEnum.SALE_WRITEOFF.getValue().equals(actionName) ? "ar_verifyrecord" : "ap_verifyrecord";
        // The load takes the ids as an Object array, together with the entity type chosen above.
        return BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
    }

    private static ICalService getService(String serviceType) {
        // Only "A" selects the check service. Null or any other type goes to the business service.
        return "A".equals(serviceType) ? new CalCheckServiceImpl() : new CalBizServiceImpl();
    }
}
