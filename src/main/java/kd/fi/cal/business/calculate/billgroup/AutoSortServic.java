/*
 * Gathers cost account ids and passes them to the fi/cal SortService business service in one
 * dispatch call. All three public entry points end in sortByAcctIds.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 自动排序：交智能排序服务（SortService）按成本账簿排序
 */
public class AutoSortServic {

    /**
     * 全部启用的成本账簿排序
     */
    public void sort() {
        // Only enabled cost accounts are collected, and the set drops duplicate ids.
        Set<Long> acctIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id",
                new QFilter("enable", "=", true).toArray())) {
            acctIds.add(row.getLong("id"));
        }
        sortByAcctIds(acctIds);
    }

    /**
     * 这些成本账簿排序
     */
    public void sortByAcctIds(Set<Long> acctIds) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("costAccountIds", acctIds);
        DispatchServiceHelper.invokeBizService("fi", "cal", "SortService", "sort", params);
    }

    /**
     * 按排序维度（成本账簿）排序
     */
    public void sort(Set<Long> sortDmKeys) {
        // Sort dimension keys are taken as cost account ids and forwarded unchanged.
        sortByAcctIds(sortDmKeys);
    }
}
