/*
 * Built from one rule row, it parses the rule's filter text into a list of query filters and reads
 * its field map into an ordered map from calculation field to source field. Both collections are
 * filled once in the constructor and returned as the live objects, so callers that modify them
 * change this rule.
 */
package kd.fi.cal.common.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 核算单据规则（cal_calbillrule）：业务单据过滤条件，核算字段与业务单据字段的映射
 */
public class CalBillRule {

    private final Long ruleId;

    private final List<QFilter> billFilters = new ArrayList<>(4);

    private final Map<String, String> calBizFieldMap = new LinkedHashMap<>(16);

    /**
     * @param rule 规则，过滤条件 filter 为以 and 连接的 "字段 比较符 值"
     */
    public CalBillRule(DynamicObject rule) {
        this.ruleId = rule.getLong("id");
        String filter = rule.getString("filter");
        if (filter != null && !filter.trim().isEmpty()) {
            // Splits on the word and in any case with spaces around it, so "a = 1 AND b = 2" gives
            // two filters; or is not split.
            for (String condition : filter.trim().split("(?i)\\s+and\\s+")) {
                billFilters.add(QFilter.of(condition));
            }
        }
        for (DynamicObject fieldMap : rule.getDynamicObjectCollection("fieldmap")) {
            // A repeated calculation field keeps the last source field but stays in its first
            // position.
            calBizFieldMap.put(fieldMap.getString("calfield"), fieldMap.getString("sourcefield"));
        }
    }

    public Long getRuleId() {
        return ruleId;
    }

    public List<QFilter> getBillFilters() {
        return billFilters;
    }

    /**
     * 核算字段 -> 业务单据字段全路径
     */
    public Map<String, String> getCalBizFieldMap() {
        return calBizFieldMap;
    }
}
