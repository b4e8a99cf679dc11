/*
 * Turns a check plan into a DataCheckParam by reading ids from two multi-select base data fields.
 * Material is left as the default empty set, meaning no material limit.
 */
package kd.fi.cal.business.datacheck;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 由巡检计划（cal_datacheck_plan）得到检查范围：计划的核算组织与成本账簿
 */
public class DataCheckParamParser {

    private DataCheckParamParser() {
    }

    public static DataCheckParam parse(DynamicObject plan) {
        DataCheckParam param = new DataCheckParam();
        param.setCalorg(getIds(plan, "calorg"));
        param.setCostAccount(getIds(plan, "costaccount"));
        return param;
    }

    private static Set<Long> getIds(DynamicObject plan, String mulBaseDataField) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : plan.getDynamicObjectCollection(mulBaseDataField)) {
            // Each row of a multi-select base data collection holds the selected id in
            // fbasedataid.
            ids.add(row.getLong("fbasedataid"));
        }
        return ids;
    }
}
