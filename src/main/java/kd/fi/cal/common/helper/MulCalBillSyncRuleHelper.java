/*
 * Works out which calculation bill rules apply to each bill in a set of business bills. Inbound
 * and outbound rules for the entity are loaded through CalBillRuleHelper. Each rule's bill filters
 * are then combined with an id filter and queried, so a bill matched by several rules collects
 * several rule ids.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.CalBillRule;

/**
 * 一张业务单据可同步到多个核算单据：按规则的单据过滤条件匹配单据适用的规则
 */
public class MulCalBillSyncRuleHelper {

    /**
     * 业务单据id -> 适用的核算单据规则id
     */
    public Map<Long, Set<Long>> getBillIdRuleIdMap(String bizEntityObject, Set<Long> bizBillIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        CalBillRuleHelper helper = new CalBillRuleHelper();
        // Rules must be loaded before the inbound and outbound maps are read.
        helper.loadRulesByBills(Collections.singleton(bizEntityObject));
        List<CalBillRule> rules = new ArrayList<>(8);
        rules.addAll(helper.getInCalBillRuleMap().getOrDefault(bizEntityObject, Collections.emptyList()));
        rules.addAll(helper.getOutCalBillRuleMap().getOrDefault(bizEntityObject, Collections.emptyList()));
        for (CalBillRule rule : rules) {
            // Copying leaves the rule's own filter list unchanged when the id filter is added.
            List<QFilter> filters = new ArrayList<>(rule.getBillFilters());
            filters.add(new QFilter("id", "in", bizBillIds));
            try (DataSet bills = QueryServiceHelper.queryDataSet(getClass().getName(), bizEntityObject, "id",
                    filters.toArray(new QFilter[0]), null)) {
                for (Row bill : bills) {
                    // A bill that matches no rule is absent from the result rather than mapped to
                    // an empty set.
                    result.computeIfAbsent(bill.getLong("id"), k -> new HashSet<>(4)).add(rule.getRuleId());
                }
            }
        }
        return result;
    }
}
