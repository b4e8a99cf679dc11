/*
 * Builds per-bill reconciliation amounts for one accounting organization and period, then caches
 * the result as a data set. The constructor reads bill type, organization, period and bill ids
 * from a parameter map. Each subclass supplies getDataSet, normally by calling query with its
 * entity, select list and id filter. query then adds the organization and period conditions and
 * sums amount per billid. getCacheId caches that data set and returns a one-element set holding
 * the cache id.
 */
package kd.fi.cal.business.account;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算对账（财务对账）数据：单据类型、核算组织、期间下这些单据的金额，每张单据一行（billid、amount），
 * 缓存后返回缓存 id。其他单据类型为业务单据：取由其生成的核算成本记录的实际成本。
 */
public abstract class AbstractAccount4Frm {

    protected final String billType;
    protected final Long orgId;
    protected final Long periodId;
    protected final Set<Long> billIds;

    @SuppressWarnings("unchecked")
    protected AbstractAccount4Frm(Map<String, Object> paramMap) {
        this.billType = (String) paramMap.get("billType");
        this.orgId = (Long) paramMap.get("org");
        this.periodId = (Long) paramMap.get("period");
        Set<Long> ids = (Set<Long>) paramMap.get("billIds");
        // A map without billIds yields an empty set, so the in filters built from billIds are
        // never given null.
        this.billIds = ids == null ? Collections.emptySet() : ids;
    }

    /**
     * 这些单据的对账数据
     */
    protected abstract DataSet getDataSet();

    public Set<String> getCacheId() {
        return cache(getDataSet());
    }

    /**
     * 业务单据：由其生成的核算成本记录按业务单据合计的实际成本
     */
    public static Set<String> getCacheId(Map<String, Object> paramMap) {
        // The anonymous subclass reads billType and billIds from the same map. Its ids are
        // business bill ids, so the costs of every cost record generated from one bill are summed
        // into that bill's single row.
        return new AbstractAccount4Frm(paramMap) {
            @Override
            protected DataSet getDataSet() {
                QFilter filter = new QFilter("bizentityobject", "=", billType);
                filter.and("bizbillid", "in", billIds);
                return query("cal_costrecord", "bizbillid as billid,entry.actualcost as amount", filter);
            }
        }.getCacheId();
    }

    /**
     * 没有单据时的空数据集
     */
    public static Set<String> getEmptyDataSetCacheId() {
        // Does not go through query, so no organization or period condition is added and no
        // grouping is done. Only the billid and amount columns and the empty id set shape the
        // result.
        return cache(QueryServiceHelper.queryDataSet(AbstractAccount4Frm.class.getName(), "cal_costrecord",
                "id as billid,entry.actualcost as amount", new QFilter("id", "in", Collections.emptySet()).toArray(), null));
    }

    /**
     * 单据在核算组织与期间下的金额，按单据合计
     */
    protected DataSet query(String entity, String selectFields, QFilter billFilter) {
        // Adds to the caller's filter object itself, so a filter passed in twice would carry the
        // organization and period conditions twice.
        billFilter.and("calorg", "=", orgId);
        billFilter.and("period", "=", periodId);
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entity, selectFields, billFilter.toArray(), null);
        // Entry-level amounts are summed per billid; for example, two entries of 30 and 70 on one
        // bill give a single row with amount 100.
        return dataSet.groupBy(new String[]{"billid"}).sum("amount").finish();
    }

    private static Set<String> cache(DataSet dataSet) {
        // Always returns a new set holding exactly one cache id.
        Set<String> cacheIds = new HashSet<>(1);
        cacheIds.add(dataSet.cache(new CacheHint()).getCacheId());
        return cacheIds;
    }
}
