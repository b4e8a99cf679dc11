/*
 * Reads the accounting system entity, whose entries link owner organizations to cost accounts. It
 * answers lookups by owner, by accounting organization and by related cost account. All queries go
 * through the platform query service, and id 0 is removed from results where the code says so.
 */
package kd.fi.cal.common.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算系统（cal_accountingsys）：核算组织下各货主及其成本账簿
 */
public class AccountingSysHelper {

    private static final String ACCOUNTINGSYS = "cal_accountingsys";

    private AccountingSysHelper() {
    }

    /**
     * 货主的成本账簿，字段 owner、costaccount
     */
    public static DataSet getAccountingSysCostaccountDataSetByOwners(Set<Long> ownerIds) {
        QFilter filter = new QFilter("entry.owner", "in", ownerIds);
        // The caller must close the returned DataSet, as getCostAccounts does with
        // try-with-resources.
        return QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), ACCOUNTINGSYS,
                "entry.owner owner,entry.costaccount costaccount", new QFilter[]{filter}, null);
    }

    /**
     * 核算组织（可再按货主限定）的核算系统行，字段 calorgid、ownerid、costaccountid
     */
    public static DynamicObjectCollection getAccountingSysColls(List<Long> calOrgIds, List<Long> ownerIds) {
        QFilter filter = new QFilter("calorg", "in", calOrgIds);
        // A null owner list means every owner of those organizations. An empty list is still
        // applied as a filter.
        if (ownerIds != null) {
            filter.and("entry.owner", "in", ownerIds);
        }
        return QueryServiceHelper.query(ACCOUNTINGSYS,
                "calorg calorgid,entry.owner ownerid,entry.costaccount costaccountid", new QFilter[]{filter});
    }

    /**
     * 货主的成本账簿 id
     */
    public static Long[] getCostAccounts(Long ownerId) {
        Set<Long> costAccountIds = new HashSet<>(16);
        try (DataSet rows = getAccountingSysCostaccountDataSetByOwners(Collections.singleton(ownerId))) {
            rows.forEach(row -> costAccountIds.add(row.getLong("costaccount")));
        }
        // Id 0 is removed, so entries without a cost account never appear. Duplicate accounts
        // collapse in the set.
        costAccountIds.remove(0L);
        return costAccountIds.toArray(new Long[0]);
    }

    /**
     * 与这些成本账簿同属一个核算系统的成本账簿（含其自身）：id 到名称
     */
    public static Map<Long, String> getAssociationCostAccountNameMap(Set<Long> costAccountIds) {
        // Works in two passes: first find the systems that contain any given account, then collect
        // every account of those systems.
        Set<Long> sysIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ACCOUNTINGSYS, "id",
                new QFilter[]{new QFilter("entry.costaccount", "in", costAccountIds)})) {
            sysIds.add(row.getLong("id"));
        }
        Set<Long> accountIds = new HashSet<>(costAccountIds);
        for (DynamicObject row : QueryServiceHelper.query(ACCOUNTINGSYS, "entry.costaccount costaccount",
                new QFilter[]{new QFilter("id", "in", sysIds)})) {
            accountIds.add(row.getLong("costaccount"));
        }
        Map<Long, String> names = new HashMap<>(accountIds.size());
        // Id 0 is removed before the name lookup, so it never becomes a key.
        accountIds.remove(0L);
        // Each account first maps to null, so an account with no name record stays in the map with
        // a null name. Example: input {5}, in a system that also holds 6, gives keys {5, 6}.
        accountIds.forEach(id -> names.put(id, null));
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id,name",
                new QFilter[]{new QFilter("id", "in", accountIds)})) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        return names;
    }
}
