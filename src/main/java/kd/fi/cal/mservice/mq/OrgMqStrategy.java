/*
 * Decides for each bill whether it belongs to one numbered processing queue, using the queue
 * offset configured for the bill's organization. PublishMqContext creates one instance per suffix,
 * starting at 0, and uses the queue name from getQueueName.
 */
package kd.fi.cal.mservice.mq;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按组织推送队列：组织配置了队列偏移量 n（不超过队列个数）的单据发往 fi.cal.mservice_n，其余发往 fi.cal.mservice
 */
public class OrgMqStrategy extends AbstractMqStrategy {

    /** 队列序号，0 为默认队列 */
    private final int queueSuffix;

    public OrgMqStrategy(int queueSuffix) {
        this.queueSuffix = queueSuffix;
    }

    @Override
    public boolean isExecuteStrategy(DynamicObject bizBillDyc) {
        // A null bill belongs only to the default queue, suffix 0.
        return bizBillDyc == null ? queueSuffix == 0 : queueSuffix == getOrgQueueSuffix(bizBillDyc);
    }

    public String getQueueName() {
        return queueSuffix == 0 ? getDefaultProcessQueueName() : getQueueBySuffix(queueSuffix);
    }

    private int getOrgQueueSuffix(DynamicObject bizBillDyc) {
        // The offset map is keyed by organization id as a string, so the Long id is converted
        // before the lookup.
        String offset = getKeyOrgMqOffsetValueMap().get(String.valueOf(getOrgId(bizBillDyc)));
        Integer count = getProcessMqCount();
        // A missing or empty offset means queue 0.
        int suffix = offset == null || offset.isEmpty() ? 0 : Integer.parseInt(offset);
        // Offsets above the configured queue count, or a missing count, fall back to queue 0. For
        // example, offset 5 with 3 queues sends the bill to the default queue.
        return count == null || suffix > count ? 0 : suffix;
    }
}
