/*
 * Loads the enabled bill rules for the given source bills and splits them into two maps keyed by
 * source bill number, one for outbound rules and one for inbound rules. Call loadRulesByBills
 * first, then read the maps.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.model.CalBillRule;

/**
 * 核算单据规则：按业务单据取已启用的规则，分入库（IN）、出库（OUT）
 */
public class CalBillRuleHelper {

    private final Map<String, List<CalBillRule>> inCalBillRuleMap = new HashMap<>(16);

    private final Map<String, List<CalBillRule>> outCalBillRuleMap = new HashMap<>(16);

    /**
     * 装载这些业务单据的已启用规则
     */
    public void loadRulesByBills(Set<String> bizObjectNumbers) {
        QFilter filter = new QFilter("sourcebill.number", "in", bizObjectNumbers);
        filter.and("enable", "=", "1");
        for (DynamicObject rule : BusinessDataServiceHelper.load("cal_calbillrule",
                "id,sourcebill.number,calbilltype,filter,fieldmap.calfield,fieldmap.sourcefield", filter.toArray())) {
            // Any calbilltype other than exactly OUT, including a blank one, goes to the inbound
            // map.
            Map<String, List<CalBillRule>> rules = "OUT".equals(rule.getString("calbilltype")) ? outCalBillRuleMap
                    : inCalBillRuleMap;
            // Appends to existing lists, so loading the same bills twice duplicates their rules.
            // The getters return the live maps, not copies.
            rules.computeIfAbsent(rule.getString("sourcebill.number"), k -> new ArrayList<>(4)).add(new CalBillRule(rule));
        }
    }

    public Map<String, List<CalBillRule>> getInCalBillRuleMap() {
        return inCalBillRuleMap;
    }

    public Map<String, List<CalBillRule>> getOutCalBillRuleMap() {
        return outCalBillRuleMap;
    }
}
