/*
 * Splits a batch of business bills into those this queue strategy handles and those left for the
 * next strategy, then publishes the handled bills to a message queue. collectData runs
 * isExecuteStrategy on each bill and sets the flags that publish checks, so collectData must run
 * first. publish builds ServiceMessageInfo messages from the action name, params and service type
 * set through the setters. How bills are grouped into messages depends on the action. getOrgId and
 * getQueueBySuffix supply the organization and queue name that routing uses, from configuration
 * read when each instance is constructed.
 */
package kd.fi.cal.mservice.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 推送队列策略抽象类
 */
public abstract class AbstractMqStrategy implements IMqPublisherStrategy {

    private static final Log logger = LogFactory.getLog(AbstractMqStrategy.class);

    private String actionName;

    private Map params;

    private String serviceType;

    /**
     * Base for the names built by getQueueBySuffix.
     */
    private String defaultProcessQueueName = "fi.cal.mservice";

    //符合本队列的单据集合：当队列的单据与规则匹配上则放入集合
    protected DynamicObject[] curMqStrategyBizBillDycs = null;

    //不符合本队列的单据集合：不符合规则的则放入该集合中由下一个队列处理
    protected DynamicObject[] nextMqStrategyBizBillDycs = null;

    //是否有当前队列的单据
    private boolean hasCurStrategyBizBillDyc = false;

    //是否有下一个队列的单据
    private boolean hasNextStrategyBizBillDyc = false;

    //实体类型
    private MainEntityType entityType;

    //按主体配置的队列偏移量
    private Map<String, String> keyOrgMqOffsetValueMap = CalDbParamServiceHelper.getKeyOrgValueMap(CalDbParamConstant.PROCESS_MQ_OFFSET);

    /**
     * Read once per instance from the database parameters, not on each call.
     */
    private Integer processMqCount = CalDbParamServiceHelper.getInteger(CalDbParamConstant.PROCESS_MQ_COUNT);

    /**
     * Maps a bill id to its owner organization id; getOrgId reads it only when the split field is
     * "owner", so it must be set before then.
     */
    private Map<Long, Long> dycIdSplitOwnerIdMap;

    /**
     * With no configured value this is null, and getOrgId keeps the main-org or org value.
     */
    private final String mqSplitField = CalDbParamServiceHelper.getString(CalDbParamConstant.PROCESS_MQ_SPLIT_FIELD, null);

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceType() {
        return serviceType;
    }

    /**
     * 子类只用关心符合规则的单据即可
     * @param bizBillDycs
     */
    @Override
    public void collectData(DynamicObject[] bizBillDycs) {
        // With no bills, isExecuteStrategy(null) alone decides which flag is set, and both bill
        // arrays keep whatever they held before.
        if (bizBillDycs == null) {
            this.hasCurStrategyBizBillDyc = isExecuteStrategy(null);
            this.hasNextStrategyBizBillDyc = !this.hasCurStrategyBizBillDyc;
        } else {
            // Both flags are only ever set to true here, never cleared, so a repeated call on the
            // same instance keeps earlier true values.
            List<DynamicObject> curMqStrategyBizBillDycList = new ArrayList<>(16);
            List<DynamicObject> nextMqStrategyBizBillDycList = new ArrayList<>(16);
            for (DynamicObject bizBillDyc : bizBillDycs) {
                if (isExecuteStrategy(bizBillDyc)) {
                    curMqStrategyBizBillDycList.add(bizBillDyc);
                    this.hasCurStrategyBizBillDyc = true;
                } else {
                    nextMqStrategyBizBillDycList.add(bizBillDyc);
                    this.hasNextStrategyBizBillDyc = true;
                }
            }

            this.curMqStrategyBizBillDycs = curMqStrategyBizBillDycList.toArray(new DynamicObject[0]);
            this.nextMqStrategyBizBillDycs = nextMqStrategyBizBillDycList.toArray(new DynamicObject[0]);
        }
    }

    /**
     * publish sends the bizBills argument, not curMqStrategyBizBillDycs, so the caller chooses
     * which bills go out.
     */
    public void publish(String queueName, DynamicObject[] bizBills) {

        // Returns before a publisher is created when no bill matched this strategy.
        if (!this.hasCurStrategyBizBillDyc) {
            return;
        }

        ServiceMsgPublisher publisher = new ServiceMsgPublisher();

        try {
            // Unaudit and resync send one message per bill.
            if (ActionEnum.UN_AUDIT.getValue().equals(actionName) || ActionEnum.RESYNC.getValue().equals(actionName)) {
                for (DynamicObject info : bizBills) {
                    ServiceMessageInfo msgInfo = new ServiceMessageInfo();
                    msgInfo.setActionName(actionName);
                    msgInfo.setParams(params);
                    msgInfo.setBizBills(new DynamicObject[]{info});
                    msgInfo.setServiceType(getServiceType());
                    publisher.publish(queueName, msgInfo);
                }
            }
            else if (ActionEnum.AUDIT.getValue().equals(actionName) || ActionEnum.REESTIMATE.getValue().equals(actionName)) {
                // The page size is read on each call and is used as a divisor in batchPublish, so
                // it must be positive.
                int pageInt = CalDbParamServiceHelper.getInteger(CalDbParamConstant.PAGE_SIZE_INT);
                batchPublish(queueName, actionName, params, bizBills, publisher, pageInt); //分批推送
            } else if (ActionEnum.PUR_WRITEOFF.getValue().equals(actionName) || ActionEnum.SALE_WRITEOFF.getValue().equals(actionName)) {
                //该单据类型的核销不推送
                if("im_mdc_omcmplinbill".equals(bizBills[0].getString("billtype"))) {
                    // Only the first bill's billtype is checked, so the whole batch is skipped
                    // when that bill matches. This return is inside the try, so the publisher is
                    // still closed.
                    return;
                }
                // Holds key plus e_billentryid for each detail entry seen under a grouping key.
                Set<String> assistEntryKeys = new HashSet<>(16);

                Set<String> mainEntryKeys = new HashSet<>(16);

                List<DynamicObject> writeOffInfos = new ArrayList<>(16);

                // Groups write-off records by key so that each group becomes one message.
                Map<String, Set<DynamicObject>> billMap = new HashMap<>(bizBills.length);

                // The entity type of the first record decides the key format for every record in
                // the batch.
                String entityName = bizBills[0].getDynamicObjectType().getName();

                for (DynamicObject dynamicObject : bizBills) {
                    String billid = dynamicObject.getString("billid");
                    String verifyseq = dynamicObject.getString("verifyseq");
                    // For example, billid 10 and verifyseq 2 give "10_2". For cal_purwfrecord or
                    // cal_salwfrecord records with wfseq 1, the key becomes "10_2_1".
                    String key = billid + "_" + verifyseq;
                    if ("cal_purwfrecord".equals(entityName) || "cal_salwfrecord".equals(entityName)) {
                        key = billid + "_" + verifyseq + "_" + dynamicObject.getString("wfseq");
                    }

                    Set<DynamicObject> entrys = billMap.get(key);
                    if (entrys != null) {
                        boolean sameEntry = false;

                        for (DynamicObject entry : dynamicObject.getDynamicObjectCollection("entry")) {
                            // If a record under an existing key repeats an entry id already seen
                            // for that key, it is set aside. It is then sent alone instead of
                            // joining the group.
                            if (!assistEntryKeys.add(key + entry.getLong("e_billentryid"))) {
                                writeOffInfos.add(dynamicObject);
                                sameEntry = true;
                                break;
                            }
                        }

                        // A record whose own billentryid was already seen under this key is also
                        // sent alone.
                        if (!sameEntry && !mainEntryKeys.add(key + dynamicObject.getLong("billentryid"))) {
                            writeOffInfos.add(dynamicObject);
                            sameEntry = true;
                        }

                        if (!sameEntry) {
                            entrys.add(dynamicObject);
                        }
                    } else {
                        // The first record for a key opens the group and registers its entry ids
                        // and billentryid. Later records are compared against these.
                        entrys = new HashSet<>(bizBills.length);
                        entrys.add(dynamicObject);
                        billMap.put(key, entrys);

                        for (DynamicObject entry : dynamicObject.getDynamicObjectCollection("entry")) {
                            assistEntryKeys.add(key + entry.getLong("e_billentryid"));
                        }
                        mainEntryKeys.add(key + dynamicObject.getLong("billentryid"));
                    }
                }

                // One message goes out per group, carrying all of that group's records.
                for (Map.Entry<String, Set<DynamicObject>> mapEntry : billMap.entrySet()) {
                    ServiceMessageInfo msgInfo = new ServiceMessageInfo();
                    msgInfo.setActionName(actionName);
                    msgInfo.setParams(params);
                    msgInfo.setBizBills(mapEntry.getValue().toArray(new DynamicObject[0]));
                    msgInfo.setServiceType(getServiceType());
                    publisher.publish(queueName, msgInfo);
                }

                // Records set aside as repeats are sent after the groups, one per message.
                for (DynamicObject info : writeOffInfos) {
                    ServiceMessageInfo msgInfo = new ServiceMessageInfo();
                    msgInfo.setActionName(actionName);
                    msgInfo.setParams(params);
                    msgInfo.setBizBills(new DynamicObject[]{info});
                    msgInfo.setServiceType(getServiceType());
                    publisher.publish(queueName, msgInfo);
                }
            } else if(ActionEnum.SUBMIT.getValue().equals(actionName)
                    || ActionEnum.UN_SUBMIT.getValue().equals(actionName)) {
                //提交、撤销提交不推送
            }
            else {
                // Any other action sends every bill in a single message.
                ServiceMessageInfo msgInfo = new ServiceMessageInfo();
                msgInfo.setActionName(actionName);
                msgInfo.setParams(params);
                msgInfo.setBizBills(bizBills);
                msgInfo.setServiceType(getServiceType());
                publisher.publish(queueName, msgInfo);
            }
        } catch (Throwable e) {
            // The error is logged and rethrown, so the caller still sees the failure.
            logger.error("AbstractMqStrategy-push队列出现异常：", e);
            throw e;
        } finally {
            // Closes the publisher on every path that created it, including the early return for
            // the excluded bill type.
            publisher.close();
        }
    }


    /**
     * 默认规则是取主体数据包 会计主体字段：如果实体默认主组织则默认取主组织 或者实体有org字段则默认取org字段
     * 配置按owner拆分队列时，取单据id对应的owner主体
     * @param bizBillDyc 单据
     * @return 主体
     */
    public Long getOrgId(DynamicObject bizBillDyc) {
        // The entity's main organization field is tried first. If there is none, the "org"
        // property is used when the entity has one; otherwise orgId stays null.
        String orgName = this.getEntityType().getMainOrg();
        Long orgId = null;
        if (StringUtils.isNotEmpty(orgName)) {
            orgId = getBaseId(bizBillDyc, orgName);
        } else if (this.getEntityType().getProperties().containsKey("org")) {
            orgId = getBaseId(bizBillDyc, "org");
        }

        // When the queue split field is "owner", the value found above is replaced by the owner
        // mapped to the bill id. The result is null if the id is not in the map.
        if ("owner".equals(this.mqSplitField)) {
            long id = bizBillDyc.getLong("id");
            orgId = getDycIdSplitOwnerIdMap().get(id);
        }
        return orgId;
    }

    /**
     * Starts from the long value of baseIdKey + "_id". For example, "org" reads "org_id". If the
     * field itself holds a non-zero Long, such as 100, that value is returned instead.
     */
    private Long getBaseId(DynamicObject info, String baseIdKey) {
        Long baseId = info.getLong(baseIdKey + "_id");//对象
        Object baseIdObj = info.get(baseIdKey);
        if (baseIdObj instanceof Long && !baseIdObj.equals(0L)) {  //long 基础数据
            baseId = (Long) baseIdObj;
        }
        return baseId;
    }

    /**
     * For example, suffix 3 gives "fi.cal.mservice_3".
     */
    public String getQueueBySuffix(int processMqSuffix) {
        return getDefaultProcessQueueName() + "_" + processMqSuffix;
    }
    
    /**
     * 分批推送
     */
    private void batchPublish(String queueName, String actionName, Map params, DynamicObject[] bizBills, ServiceMsgPublisher publisher, int pageInt) {
        // With pageInt 100 and 250 bills, page is 2 and the loop runs for i = 0, 1 and 2. This
        // sends bills 0–99, 100–199 and 200–249.
        int page = bizBills.length / pageInt;
        for (int i = 0; i <= page; i++) {
            List<DynamicObject> list = new ArrayList<>();
            int start = i * pageInt;
            int end = start + pageInt;
            // Indexes past the end are skipped, so the last batch may be short.
            for (int j = start; j < end; j++) {
                if (j < bizBills.length) {
                    list.add(bizBills[j]);
                }
            }
            // With 200 bills and pageInt 100, the pass for i = 2 collects nothing and is skipped
            // here.
            if (!list.isEmpty()) {
                ServiceMessageInfo msgInfo = new ServiceMessageInfo();
                msgInfo.setActionName(actionName);
                msgInfo.setParams(params);
                msgInfo.setBizBills(list.toArray(new DynamicObject[0]));
                msgInfo.setServiceType(getServiceType());
                publisher.publish(queueName, msgInfo);
            }
        }
    }

    public String getActionName() {
        return actionName;
    }

    public Map getParams() {
        return params;
    }

    public String getDefaultProcessQueueName() {
        return defaultProcessQueueName;
    }

    public DynamicObject[] getNextMqStrategyBizBillDycs() {
        return nextMqStrategyBizBillDycs;
    }

    public boolean isHasNextStrategyBizBillDyc() {
        return hasNextStrategyBizBillDyc;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public Map<String, String> getKeyOrgMqOffsetValueMap() {
        return keyOrgMqOffsetValueMap;
    }

    public Integer getProcessMqCount() {
        return processMqCount;
    }

    public void setDycIdSplitOwnerIdMap(Map<Long, Long> dycIdSplitOwnerIdMap) {
        this.dycIdSplitOwnerIdMap = dycIdSplitOwnerIdMap;
    }

    public Map<Long, Long> getDycIdSplitOwnerIdMap() {
        return dycIdSplitOwnerIdMap;
    }
}
