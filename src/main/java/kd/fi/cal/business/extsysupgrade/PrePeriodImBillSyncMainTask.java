/*
 * Scheduled task that turns legacy inventory bill lines into audited cost records for the period
 * just before each cost account's start period, then runs the balance reverse operation on the new
 * records. Lines are read in bill and entry order and grouped by bill id into one record each. All
 * records are saved in a single batch after the whole read, and the result text counts the records
 * made and the lines skipped. The pre-period lookup is cached per task instance in prePeriods.
 */
package kd.fi.cal.business.extsysupgrade;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * EAS-苍穹：历史库存单据同步生成主任务。
 * 把 EAS 留下的库存单据（t_cal_eas_imbill）中业务日期落在成本账簿启用期间前一期间的，生成已审核的成本记录
 * （分录带子要素明细），并重算其余额；已生成过（同账簿同业务单据）的单据跳过。
 */
public class PrePeriodImBillSyncMainTask extends AbstractTask {

    /**
     * Maps a cost account id to its pre-period. computeIfAbsent does not store a null result, so
     * an account with no pre-period is looked up again for each of its lines.
     */
    private final Map<Long, DynamicObject> prePeriods = new HashMap<>();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        ExtSysUpgradeTaskLog.run(map.get("taskKey"), getClass().getName(), this::sync);
    }

    private String sync() {
        Map<Long, DynamicObject> records = new LinkedHashMap<>();
        int skipped = 0;
        // Ordering by fid then fentryid keeps each bill's lines together, so entries are appended
        // to their record in entry order.
        try (DataSet bills = DB.queryDataSet(getClass().getName(), DBRoute.of("cal"),
                "select fid, fentryid, fbillno, fcostaccountid, fbizdate, fmaterialid, fbaseqty, factualcost"
                        + " from t_cal_eas_imbill order by fid, fentryid", null)) {
            for (Row bill : bills) {
                long costAccountId = bill.getLong("fcostaccountid");
                DynamicObject period = getPrePeriod(costAccountId);
                Date bizDate = bill.getDate("fbizdate");
                // A line is skipped when the account has no pre-period, when the business date
                // lies outside the pre-period's begin and end dates (both ends inclusive), or when
                // a cost record for the same account and bill id already exists in the database.
                // skipped counts lines, not bills. Records built in this run are not saved yet, so
                // the other lines of a bill being built are not skipped.
                if (period == null || bizDate.before(period.getDate("begindate")) || bizDate.after(period.getDate("enddate"))
                        || isSynced(costAccountId, bill.getLong("fid"))) {
                    skipped++;
                    continue;
                }
                // The header is built from the first accepted line of a bill. Later lines reuse
                // it, so its bill number, account and dates come from that first line.
                DynamicObject record = records.computeIfAbsent(bill.getLong("fid"), id -> newCostRecord(bill, period));
                DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
                entry.set("material", bill.getLong("fmaterialid"));
                entry.set("baseqty", bill.getBigDecimal("fbaseqty"));
                entry.set("bizbillentryid", bill.getLong("fentryid"));
                // Actual cost goes through the cost element helper in the record's local currency,
                // which newCostRecord set from the account's policy.
                CostElementHelper.setActualCost(entry, bill.getBigDecimal("factualcost"), record.getLong("localcurrency"));
            }
        }
        SaveServiceHelper.save(records.values().toArray(new DynamicObject[0]));
        // ids are read from the records after the save and passed to the balance operation.
        Set<Long> ids = new HashSet<>(records.size());
        for (DynamicObject record : records.values()) {
            ids.add(record.getLong("id"));
        }
        new BalanceOpInvoker().invokeBalReverseOp(ids, BalanceSourceEnum.OTHER);
        return ResManager.loadKDString("生成成本记录 %1$s 张，跳过单据分录 %2$s 行", "PrePeriodImBillSyncMainTask_0",
                "fi-cal-business", records.size(), skipped);
    }

    private DynamicObject newCostRecord(Row bill, DynamicObject period) {
        long costAccountId = bill.getLong("fcostaccountid");
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg,calpolicy.currency currency",
                new QFilter("id", "=", costAccountId).toArray());
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        record.set("billno", bill.getString("fbillno"));
        // New records are written directly with status C.
        record.set("billstatus", "C");
        record.set("costaccount", costAccountId);
        // If the cost account is not found, calorg and the local currency fall back to 0.
        record.set("calorg", costAccount == null ? 0L : costAccount.getLong("calorg"));
        record.set("localcurrency", costAccount == null ? 0L : costAccount.getLong("currency"));
        record.set("period", period.getLong("id"));
        record.set("bookdate", bill.getDate("fbizdate"));
        record.set("bizbillid", bill.getLong("fid"));
        return record;
    }

    /**
     * Matches on cost account and business bill id only, not on entity type.
     */
    private boolean isSynced(long costAccountId, long bizBillId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("bizbillid", "=", bizBillId);
        return QueryServiceHelper.exists("cal_costrecord", filter.toArray());
    }

    /** 启用期间的前一期间（同一期间类型中结束日期早于启用期间开始日期的最后一个），账簿未启用或没有前一期间时为 null */
    private DynamicObject getPrePeriod(long costAccountId) {
        return prePeriods.computeIfAbsent(costAccountId, id -> {
            DynamicObject startPeriod = PeriodHelper.getStartPeriod(id);
            if (startPeriod == null) {
                return null;
            }
            // Takes periods of the start period's type that end before the start period begins,
            // latest end date first, limited to one row; if there are none the result is null.
            QFilter filter = new QFilter("periodtype", "=", startPeriod.getLong("periodtype_id"));
            filter.and("enddate", "<", startPeriod.getDate("begindate"));
            DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,begindate,enddate",
                    filter.toArray(), "enddate desc", 1);
            return periods.isEmpty() ? null : periods.get(0);
        });
    }
}
