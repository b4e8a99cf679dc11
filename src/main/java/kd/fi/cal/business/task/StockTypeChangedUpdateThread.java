/*
 * Runnable that refreshes stock types for the given material accounting info records. For each one
 * it reads the material, creating organization and group. It then writes that group as the stock
 * type onto matching calculation cost record entries and onto both balance tables, using the
 * creating organization as the accounting organization.
 */
package kd.fi.cal.business.task;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料核算信息的存货类别变更后，刷新该组织该物料的成本记录与余额上的存货类别
 */
public class StockTypeChangedUpdateThread implements Runnable {

    private final RequestContext requestContext;
    private final Set<Long> materialCalInfoIds;

    public StockTypeChangedUpdateThread(RequestContext requestContext, Set<Long> materialCalInfoIds) {
        this.requestContext = requestContext;
        this.materialCalInfoIds = materialCalInfoIds;
    }

    @Override
    public void run() {
        // A null or empty id set means there is nothing to refresh.
        if (materialCalInfoIds == null || materialCalInfoIds.isEmpty()) {
            return;
        }
        DBRoute route = DBRoute.of("cal");
        for (DynamicObject calInfo : QueryServiceHelper.query("bd_materialcalinfo", "material,createorg,group",
                new QFilter("id", "in", materialCalInfoIds).toArray())) {
            // One parameter array serves all three statements, so each statement must keep the
            // order stock type, material, organization.
            Object[] params = {calInfo.getLong("group"), calInfo.getLong("material"), calInfo.getLong("createorg")};
            // Entries have no organization column, so the organization is matched through the
            // header table by fid.
            DB.update(route, "update t_cal_calcostrecordentry set fstocktypeid = ? where fmaterialid = ?"
                    + " and fid in (select fid from t_cal_calcostrecord where fcalorgid = ?)", params);
            DB.update(route, "update t_cal_bal set fstocktypeid = ? where fmaterialid = ? and fcalorgid = ?", params);
            DB.update(route, "update t_cal_balance set fstocktypeid = ? where fmaterialid = ? and fcalorgid = ?", params);
        }
    }
}
