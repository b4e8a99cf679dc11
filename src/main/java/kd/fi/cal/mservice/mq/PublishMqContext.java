/*
 * Sends a batch of bills to the processing queues in rounds. Round n builds an OrgMqStrategy for
 * suffix n, publishes the bills that strategy claims to its queue, and hands the remaining bills
 * to round n+1. The loop ends when no bills remain, when the queue count is unknown, or when the
 * next suffix would exceed that count. All fields are fixed at construction, and each round's
 * strategy gets the same action, params, service type, entity type and owner map.
 */
package kd.fi.cal.mservice.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 核算消息推送：依次按队列策略（默认队列，再 fi.cal.mservice_1..n）把单据发往各自的队列
 */
public class PublishMqContext {

    private final String actionName;

    private final Map params;

    private final DynamicObject[] bizBills;

    private final String serviceType;

    public PublishMqContext(String actionName, Map params, DynamicObject[] bizBills, String serviceType) {
        this.actionName = actionName;
        this.params = params;
        this.bizBills = bizBills;
        this.serviceType = serviceType;
    }

    public void publish() {
        // A null or empty batch publishes nothing and skips the metadata and parameter lookups.
        if (bizBills == null || bizBills.length == 0) {
            return;
        }
        // The entity type is read from the first bill only, so every bill in the array must share
        // that type.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(bizBills[0].getDynamicObjectType().getName());
        // Owner ids are worked out once and shared by every round instead of being recomputed per
        // queue.
        Map<Long, Long> ownerIds = getSplitOwnerIds();
        DynamicObject[] bills = bizBills;
        // Round 0 is the default queue. Bills whose organization has no offset, or an offset out
        // of range, are claimed here.
        int queueSuffix = 0;
        while (bills != null && bills.length > 0) {
            OrgMqStrategy strategy = new OrgMqStrategy(queueSuffix);
            strategy.setActionName(actionName);
            strategy.setParams(params);
            strategy.setServiceType(serviceType);
            strategy.setEntityType(entityType);
            strategy.setDycIdSplitOwnerIdMap(ownerIds);
            strategy.collectData(bills);
            // Publishes only the bills this round's strategy claimed. The rest wait for a later
            // round.
            strategy.publish(strategy.getQueueName(), strategy.curMqStrategyBizBillDycs);
            Integer count = strategy.getProcessMqCount();
            // With count 2, rounds run for suffixes 0, 1 and 2. After round 2, ++queueSuffix gives
            // 3, which is greater than 2, so bills becomes null. The increment runs only when
            // there are leftover bills and count is non-null, because && stops evaluating early.
            bills = strategy.isHasNextStrategyBizBillDyc() && count != null && ++queueSuffix <= count
                    ? strategy.getNextMqStrategyBizBillDycs() : null;
        }
    }

    /**
     * 按货主拆分队列时，单据 id 到首行分录的货主
     */
    private Map<Long, Long> getSplitOwnerIds() {
        // Sized by bill count because there is at most one owner per bill.
        Map<Long, Long> ownerIds = new HashMap<>(bizBills.length);
        // The map stays empty unless the split-field parameter equals owner. A missing parameter
        // gives null here and also leaves it empty.
        if ("owner".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.PROCESS_MQ_SPLIT_FIELD, null))) {
            for (DynamicObject bill : bizBills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                    // putIfAbsent keeps the owner of the first entry, so later entries of the same
                    // bill never replace it. A bill with no entries gets no key.
                    ownerIds.putIfAbsent(bill.getLong("id"), entry.getLong("owner"));
                }
            }
        }
        return ownerIds;
    }
}
