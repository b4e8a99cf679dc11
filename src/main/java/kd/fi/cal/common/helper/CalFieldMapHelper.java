/*
 * Reads enabled cal_calbillrule records and turns their fieldmap entries into lookup maps between
 * business bill fields and calculation bill fields. getRules loads the rules, filtered by either
 * the calculation bill number or the source bill number. getBillFields indexes the rules by
 * calculation bill. getBizBillField2CalBillFields indexes them by source bill and keeps every
 * target. getBizBillFields narrows that second map to one target per source field. Each call
 * queries the rules afresh.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 取价字段映射：启用的核算单据规则（cal_calbillrule）中业务单据字段到核算单据字段的映射
 */
public class CalFieldMapHelper {

    /**
     * 核算单据 -> {核算单据字段 -> 业务单据字段}
     *
     * @param billTypes 核算单据编码
     */
    public Map<String, Map<String, String>> getBillFields(Set<String> billTypes) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        for (DynamicObject rule : getRules("calbill.number", billTypes)) {
            // Several rules for the same calculation bill merge into one map; a calculation field
            // mapped twice keeps the value from the rule loaded last, since rules are ordered by
            // number.
            Map<String, String> fields = result.computeIfAbsent(rule.getString("calbill.number"), k -> new HashMap<>(16));
            for (DynamicObject fieldMap : rule.getDynamicObjectCollection("fieldmap")) {
                fields.put(fieldMap.getString("calfield"), fieldMap.getString("sourcefield"));
            }
        }
        return result;
    }

    /**
     * 业务单据 -> {业务单据字段 -> 核算单据字段（映射到多个时取第一个）}
     *
     * @param billTypes 业务单据编码
     */
    public Map<String, Map<String, String>> getBizBillFields(Set<String> billTypes) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Set<String>>> bill : getBizBillField2CalBillFields(billTypes).entrySet()) {
            Map<String, String> fields = new HashMap<>(16);
            for (Map.Entry<String, Set<String>> field : bill.getValue().entrySet()) {
                // The set is a LinkedHashSet, so the first target is the one seen first in
                // rule-number and entry order; e.g. qty mapped to baseqty and then to qty2 yields
                // baseqty.
                fields.put(field.getKey(), field.getValue().iterator().next());
            }
            result.put(bill.getKey(), fields);
        }
        return result;
    }

    /**
     * 业务单据 -> {业务单据字段 -> 映射到的全部核算单据字段}
     *
     * @param billTypes 业务单据编码
     */
    public Map<String, Map<String, Set<String>>> getBizBillField2CalBillFields(Set<String> billTypes) {
        Map<String, Map<String, Set<String>>> result = new HashMap<>(16);
        for (DynamicObject rule : getRules("sourcebill.number", billTypes)) {
            Map<String, Set<String>> fields = result.computeIfAbsent(rule.getString("sourcebill.number"),
                    k -> new HashMap<>(16));
            for (DynamicObject fieldMap : rule.getDynamicObjectCollection("fieldmap")) {
                // Sets are only created when a field is added, so every stored set holds at least
                // one field and the iterator in getBizBillFields never runs on an empty set.
                fields.computeIfAbsent(fieldMap.getString("sourcefield"), k -> new LinkedHashSet<>(4))
                        .add(fieldMap.getString("calfield"));
            }
        }
        return result;
    }

    private DynamicObject[] getRules(String billField, Set<String> billTypes) {
        QFilter filter = new QFilter(billField, "in", billTypes);
        // Disabled rules never contribute mappings, and bill types with no enabled rule are absent
        // from every result map.
        filter.and("enable", "=", "1");
        return BusinessDataServiceHelper.load("cal_calbillrule", "id,sourcebill,calbill,fieldmap", filter.toArray(),
                "number");
    }
}
