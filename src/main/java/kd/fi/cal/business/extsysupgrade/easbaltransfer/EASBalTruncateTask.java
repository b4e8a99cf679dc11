/*
 * Scheduled task that empties both balance tables before legacy data is migrated. It logs its run
 * through ExtSysUpgradeTaskLog and returns the deleted row counts as its result.
 */
package kd.fi.cal.business.extsysupgrade.easbaltransfer;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.cal.business.extsysupgrade.ExtSysUpgradeTaskLog;

/**
 * EAS-苍穹：迁移历史数据前清空余额表（新余额 t_cal_bal 与旧余额 t_cal_balance）
 */
public class EASBalTruncateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        ExtSysUpgradeTaskLog.run(map.get("taskKey"), getClass().getName(), () -> {
            // Deletes every row with no filter. The counts are the affected rows reported by
            // DB.update, and each delete runs as a separate statement.
            int balCount = DB.update(DBRoute.of("cal"), "delete from t_cal_bal", null);
            int balanceCount = DB.update(DBRoute.of("cal"), "delete from t_cal_balance", null);
            return ResManager.loadKDString("已清空余额表：新余额 %1$s 行，旧余额 %2$s 行", "EASBalTruncateTask_0",
                    "fi-cal-business", balCount, balanceCount);
        });
    }
}
