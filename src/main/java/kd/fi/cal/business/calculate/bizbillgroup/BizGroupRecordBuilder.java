/*
 * Reads group records either by business bill or by cost account. The bill variant merges all bill
 * ids and returns the matching rows directly. The account variant first finds the ids of groups
 * with an entry in the accounts (and materials). It then reloads every entry of those groups, so
 * partner rows in other accounts are included, projects the fields, caches the result and returns
 * the cache id.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

/**
 * 库存成组关系
 */
public class BizGroupRecordBuilder {

    /**
     * Aliases flatten the entry fields to plain names, which the selectFields projection in the
     * cache method must use.
     */
    private static final String GROUP_RECORD_FIELDS = "id as groupid,entryentity.type as type,"
            + "entryentity.costrecordentryid as costrecordentryid,entryentity.isbeforeperiod as isbeforeperiod,"
            + "entryentity.costaccount as costaccount,entryentity.period as period,entryentity.material as material,"
            + "entryentity.bizbillid as bizbillid";

    public BizGroupRecordBuilder() {
    }

    public BizGroupRecordBuilder(Map<String, Object> paramMap) {
    }

    /**
     * 业务单据所在的全部成组关系行（type、bizbillid），没有单据时为 null
     *
     * @param formId2BizBillIdMap 业务对象 -> 单据id
     */
    public DataSet getAllGroupRecordDataSetByBizBillIds(Map<String, Set<Long>> formId2BizBillIdMap) {
        Set<Long> bizBillIds = new HashSet<>(16);
        // Bill ids are merged across business objects, so the query filters on bill id alone.
        for (Set<Long> ids : formId2BizBillIdMap.values()) {
            bizBillIds.addAll(ids);
        }
        if (bizBillIds.isEmpty()) {
            return null;
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), AcctGroupModelHelper.getGroupRecKey(),
                "entryentity.type as type,entryentity.bizbillid as bizbillid",
                new QFilter("entryentity.bizbillid", "in", bizBillIds).toArray(), null);
    }

    /**
     * 成本账簿（物料集合非空时再按物料）涉及的成组关系的全部行，含组内其他账簿的行，缓存后返回缓存 id
     *
     * @param costAccount2MaterialIds 成本账簿 -> 物料（null 为不限）
     * @param selectFields            返回的字段：groupid、type（0 出 1 入）、costrecordentryid、isbeforeperiod、
     *                                costaccount、period、material、bizbillid
     */
    public String getAllGroupRecordDataSetByCostAccountByCache(Map<Long, Set<Object>> costAccount2MaterialIds,
                                                               String selectFields) {
        Set<Object> materialIds = new HashSet<>(16);
        for (Set<Object> materials : costAccount2MaterialIds.values()) {
            // A null material set means no limit for that account, so it adds nothing here.
            if (materials != null) {
                materialIds.addAll(materials);
            }
        }
        QFilter filter = new QFilter("entryentity.costaccount", "in", costAccount2MaterialIds.keySet());
        // Materials are pooled across all accounts, not applied per account. With A -> {m1} and B
        // -> null, the filter is account in (A, B) and material in (m1), so B is also limited to
        // m1.
        if (!materialIds.isEmpty()) {
            filter.and("entryentity.material", "in", materialIds);
        }
        Set<Long> groupIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(AcctGroupModelHelper.getGroupRecKey(), "id",
                filter.toArray())) {
            groupIds.add(row.getLong("id"));
        }
        // The second query, by group id, brings back every entry of each matched group, not only
        // the entries that matched account or material.
        DataSet groupRecords = QueryServiceHelper.queryDataSet(getClass().getName(),
                AcctGroupModelHelper.getGroupRecKey(), GROUP_RECORD_FIELDS,
                new QFilter("id", "in", groupIds).toArray(), null);
        // selectFields must name aliases from GROUP_RECORD_FIELDS. The caller reads the projected
        // rows through the returned cache id.
        return groupRecords.select(selectFields).cache(new CacheHint()).getCacheId();
    }
}
