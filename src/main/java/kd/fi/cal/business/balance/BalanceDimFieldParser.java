/*
 * Supplies the ordered dimension fields that identify a balance row, optionally extended with cost
 * element fields and the base unit.
 */
package kd.fi.cal.business.balance;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 余额表维度字段解析
 */
public class BalanceDimFieldParser {

    /**
     * 余额表的库存维度字段
     */
    private static final String[] DIM_FIELDS = {"costaccount", "storageorgunit", "warehouse", "location", "material",
            "mversion", "assist", "lot", "project", "configuredcode", "tracknumber", "wbs", "profitcenter",
            "ownertype", "owner", "invtype", "invstatus"};

    /**
     * 返回余额表维度字段（新的可修改集合）
     *
     * @param withCostElement 是否包含核算要素、子要素
     * @param withBaseUnit    是否包含基本单位
     */
    public Set<String> getBalanceFields(boolean withCostElement, boolean withBaseUnit) {
        // A new LinkedHashSet on each call, so callers may change it freely. The DIM_FIELDS order
        // is kept, and BalanceCalculator's keys are built in that order.
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(DIM_FIELDS));
        // Appended after the stock dimensions, so the base order is unchanged.
        if (withCostElement) {
            fields.add("costelement");
            fields.add("costsubelement");
        }
        if (withBaseUnit) {
            fields.add("baseunit");
        }
        return fields;
    }
}
