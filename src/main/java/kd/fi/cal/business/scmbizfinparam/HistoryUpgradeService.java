/*
 * Creates a cal_scmbizfinparam record for each cost account that lacks one, and records in
 * t_cal_dbparam that the upgrade was done. The upgrade can be requested by cost account or by
 * accounting org. The org path collects each org's accounts and reuses the account path, so both
 * return result text per requested id in request order. Each account-level call saves its new
 * parameters in one batch.
 */
package kd.fi.cal.business.scmbizfinparam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 业财参数历史升级：为已有的成本账簿写入业财参数（cal_scmbizfinparam），并标记升级完成
 */
public class HistoryUpgradeService {

    /**
     * 按成本账簿升级
     * @return 成本账簿id -> 升级结果说明
     */
    public Map<Long, String> upgradeByCalAccount(List<Long> costAccountIds) {
        // Accounts are indexed by id so that requested ids that do not exist can be reported.
        Map<Long, DynamicObject> accounts = new LinkedHashMap<>();
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id,calorg",
                new QFilter("id", "in", costAccountIds).toArray())) {
            accounts.put(account.getLong("id"), account);
        }
        // Ids that already have a parameter record are preloaded, and the same set marks ids
        // handled during this call.
        Set<Long> upgraded = new HashSet<>();
        for (DynamicObject param : QueryServiceHelper.query("cal_scmbizfinparam", "costaccount",
                new QFilter("costaccount", "in", costAccountIds).toArray())) {
            upgraded.add(param.getLong("costaccount"));
        }
        Map<Long, String> result = new LinkedHashMap<>();
        List<DynamicObject> params = new ArrayList<>();
        for (Long costAccountId : costAccountIds) {
            DynamicObject account = accounts.get(costAccountId);
            if (account == null) {
                result.put(costAccountId, ResManager.loadKDString("成本账簿不存在", "HistoryUpgradeService_0", "fi-cal-business"));
            } else if (!upgraded.add(costAccountId)) {
                result.put(costAccountId, ResManager.loadKDString("已升级", "HistoryUpgradeService_1", "fi-cal-business"));
            } else {
                DynamicObject param = BusinessDataServiceHelper.newDynamicObject("cal_scmbizfinparam");
                param.set("calorg", account.getLong("calorg"));
                param.set("costaccount", costAccountId);
                // New parameters are marked with source A.
                param.set("source", "A");
                params.add(param);
                result.put(costAccountId, ResManager.loadKDString("升级成功", "HistoryUpgradeService_2", "fi-cal-business"));
            }
        }
        SaveServiceHelper.save(params.toArray(new DynamicObject[0]));
        return result;
    }

    /**
     * 按核算组织升级其下的全部成本账簿
     * @return 组织id -> 升级结果说明
     */
    public Map<Long, String> upgradeByOrg(List<Long> orgIds) {
        // Every requested org is seeded with an empty list first, so an org with no account still
        // gets a result.
        Map<Long, List<Long>> orgAccounts = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            orgAccounts.put(orgId, new ArrayList<>());
        }
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id,calorg",
                new QFilter("calorg", "in", orgIds).toArray())) {
            // Query rows are grouped by their calorg, and the filter limits them to the requested
            // orgs.
            orgAccounts.get(account.getLong("calorg")).add(account.getLong("id"));
        }
        Map<Long, String> result = new LinkedHashMap<>();
        for (Map.Entry<Long, List<Long>> org : orgAccounts.entrySet()) {
            result.put(org.getKey(), org.getValue().isEmpty()
                    ? ResManager.loadKDString("组织下没有成本账簿", "HistoryUpgradeService_3", "fi-cal-business")
                    : String.valueOf(upgradeByCalAccount(org.getValue())));
        }
        return result;
    }

    /**
     * 标记业财参数历史数据已升级
     */
    public void markUpgraded() {
        Object[] params = {"true", CalDbParamConstant.SCMBIZFINPARAM_UPGRADED};
        // Updates the flag row first and inserts only when no row was updated, so after the first
        // call later calls only update.
        if (DB.update(DBRoute.of("cal"), "update t_cal_dbparam set fvalue = ? where fkey = ?", params) == 0) {
            DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fvalue, fkey) values (?, ?)", params);
        }
    }
}
