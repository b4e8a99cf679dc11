/*
 * Scheduled task that applies each legacy write-off row to the cost records with the same cost
 * account and business bill. It sets the write-off id on their entries and the write-off period on
 * the header, and adds one cal_purwriteoff_bookdate row per record it applies to. All changed
 * objects are collected and saved in one batch at the end. The result text counts the records
 * applied and the write-offs that had no cost record.
 */
package kd.fi.cal.business.extsysupgrade.easwriteoffrecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.extsysupgrade.ExtSysUpgradeTaskLog;

/**
 * EAS-苍穹：历史核销记录同步生成主任务。
 * 把 EAS 留下的核销记录（t_cal_eas_writeoffrecord）写到对应业务单据的成本记录上（核销期间、分录核销记录），
 * 并记下核销期间的记账日期（cal_purwriteoff_bookdate）；已写过的核销记录跳过。
 */
public class EASWriteoffRecordCreateMainTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        ExtSysUpgradeTaskLog.run(map.get("taskKey"), getClass().getName(), this::create);
    }

    private String create() {
        List<DynamicObject> changed = new ArrayList<>();
        int created = 0;
        int missing = 0;
        try (DataSet writeoffs = DB.queryDataSet(getClass().getName(), DBRoute.of("cal"),
                "select fid, fcostaccountid, fbizbillid, fwriteoffperiodid from t_cal_eas_writeoffrecord order by fid", null)) {
            for (Row writeoff : writeoffs) {
                QFilter filter = new QFilter("costaccount", "=", writeoff.getLong("fcostaccountid"));
                filter.and("bizbillid", "=", writeoff.getLong("fbizbillid"));
                // One write-off may match several cost records, and each record it is applied to
                // counts once in created.
                DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord",
                        "id,costaccount,bookdate,writeoffperiod,entry.writeoffid", filter.toArray());
                // missing counts write-off rows, not cost records.
                if (records.length == 0) {
                    missing++;
                    continue;
                }
                for (DynamicObject record : records) {
                    if (writeOff(record, writeoff, changed)) {
                        created++;
                    }
                }
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return ResManager.loadKDString("生成核销记录 %1$s 条，未找到成本记录的核销记录 %2$s 条", "EASWriteoffRecordCreateMainTask_0",
                "fi-cal-business", created, missing);
    }

    /** 把一条核销记录写到成本记录上，已写过时返回 false */
    private boolean writeOff(DynamicObject record, Row writeoff, List<DynamicObject> changed) {
        long writeoffId = writeoff.getLong("fid");
        // Entries are scanned in order, and each is given this write-off id until one is found
        // already carrying it. Then false is returned and the record is not added to changed, so
        // these in-memory changes are not saved here.
        for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
            if (entry.getLong("writeoffid") == writeoffId) {
                return false;
            }
            entry.set("writeoffid", writeoffId);
        }
        // The header period and the book-date row are added only when no entry already had the id.
        // The book date copies the record's own book date.
        record.set("writeoffperiod", writeoff.getLong("fwriteoffperiodid"));
        changed.add(record);
        DynamicObject bookdate = BusinessDataServiceHelper.newDynamicObject("cal_purwriteoff_bookdate");
        bookdate.set("costaccount", record.get("costaccount"));
        bookdate.set("writeoffperiod", writeoff.getLong("fwriteoffperiodid"));
        bookdate.set("bookdate", record.getDate("bookdate"));
        // changed mixes cost records and book-date objects, and create saves them together.
        changed.add(bookdate);
        return true;
    }
}
