/*
 * Reverses the cost records created by AP and AR verification records, and can undo that reversal.
 * chargeOffWriteRecord narrows the given id set in place and loads the source cost records. It
 * saves full copies as new records with negated quantities and amounts and cleared voucher data,
 * marks the sources as reversed, and maps each verification id to its reversal. It then posts the
 * new records to the balance. The rollback removes the reversals' balance effect, deletes them and
 * clears the reversed mark on the sources.
 */
package kd.fi.cal.chargeoff;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;

/**
 * 核销记录红冲：核销生成的成本记录（分录 writeoffid 为核销记录 id）按相反的数量、金额生成红冲成本记录；
 * 回滚时删除红冲生成的成本记录；两者都重算余额
 */
public class CalChargeOffHelper {

    private static final String COSTRECORD = "cal_costrecord";
    private static final String DETAIL = "subentrycostelement";
    /**
     * Entry fields negated on the reversal, so that source and reversal sum to zero for each
     * field.
     */
    private static final String[] ENTRY_QTY_AMOUNTS = {"qty", "baseqty", "materialcost", "fee", "processcost", "actualcost",
            "manufacturecost", "standardcost", "resource", "tax", "taxamt", "localtax", "loctaxamt", "taxamount",
            "localtaxamount", "localsettleamount", "intercostamt", "localamount"};
    private static final String[] DETAIL_AMOUNTS = {"sub_actualcost", "baseqty"};
    /**
     * Voucher state flags are reset so the reversal can get its own vouchers. Each number field
     * below has an id field named by replacing num with id, e.g. fivouchernum and fivoucherid.
     */
    private static final String[] VOUCHER_FLAGS = {"isvoucher", "isfivoucher", "istempvoucher", "isdischargevoucher",
            "iscostcarryover", "isfeevoucher"};
    private static final String[] VOUCHER_NUMS = {"fivouchernum", "tempvouchernum", "dischargevouchernum",
            "carryovervouchernum", "feevouchernum"};

    /**
     * 红冲核销记录（委外完工入库单的除外），返回核销记录 id 到其红冲成本记录 id
     */
    public Map<Long, Long> chargeOffWriteRecord(Set<Long> srcWriteOffRecordIds, Date bizDate, Date bookedDate,
                                                Date chargeOffDate, String chargeOffReason) {
        // Mutates the caller's set: after this call it holds only ids that can still be reversed.
        filterRecordIds(srcWriteOffRecordIds);
        Map<Long, Long> result = new HashMap<>(srcWriteOffRecordIds.size());
        DynamicObject[] srcRecords = getCostRecordDycs(srcWriteOffRecordIds);
        if (srcRecords.length == 0) {
            return result;
        }
        Object[] pks = new Object[srcRecords.length];
        for (int i = 0; i < srcRecords.length; i++) {
            pks[i] = srcRecords[i].getPkValue();
        }
        // 重新加载一份作为红冲记录，去掉 id 后保存为新记录
        DynamicObject[] chargeOffRecords = BusinessDataServiceHelper.load(pks, srcRecords[0].getDataEntityType());
        // Example: a source numbered CR001 becomes CR001_CO with status C and the given dates and
        // reason.
        for (DynamicObject record : chargeOffRecords) {
            record.set("id", 0L);
            record.set("billno", record.getString("billno") + "_CO");
            record.set("billstatus", "C");
            record.set("bizdate", bizDate);
            record.set("bookdate", bookedDate);
            record.set("chargeoffdate", chargeOffDate);
            record.set("chargeoffreason", chargeOffReason);
            record.set("ischargeoff", true);
            for (String flag : VOUCHER_FLAGS) {
                record.set(flag, false);
            }
            for (String num : VOUCHER_NUMS) {
                // Voucher numbers are set to a single space, not an empty string, and their ids to
                // 0.
                record.set(num, " ");
                record.set(num.replace("num", "id"), 0L);
            }
            // Entry and detail ids are zeroed as well, so the child rows are saved as new rows
            // under the reversal.
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                entry.set("id", 0L);
                negate(entry, ENTRY_QTY_AMOUNTS);
                for (DynamicObject detail : entry.getDynamicObjectCollection(DETAIL)) {
                    detail.set("id", 0L);
                    negate(detail, DETAIL_AMOUNTS);
                }
            }
        }
        // Reversals are saved before the sources are flagged, and their new ids are read back
        // below.
        SaveServiceHelper.save(chargeOffRecords);
        for (DynamicObject record : srcRecords) {
            record.set("ischargeoffed", true);
        }
        SaveServiceHelper.save(srcRecords);
        Set<Long> chargeOffIds = new HashSet<>(chargeOffRecords.length);
        for (DynamicObject record : chargeOffRecords) {
            chargeOffIds.add(record.getLong("id"));
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                // A reversal can hold entries from several verification records, and only ids in
                // the narrowed set are mapped. If two reversals share a verification id, the later
                // one wins.
                if (srcWriteOffRecordIds.contains(entry.getLong("writeoffid"))) {
                    result.put(entry.getLong("writeoffid"), record.getLong("id"));
                }
            }
        }
        // The balance is updated only for the newly created reversals.
        new BalanceOpInvoker().invokeBalReverseOp(chargeOffIds, BalanceSourceEnum.OTHER);
        return result;
    }

    /**
     * 撤销红冲：删除这些核销记录红冲生成的成本记录，原成本记录恢复为未红冲
     */
    public void chargeOffWriteRecord4RollBack(Set<Long> srcWriteOffRecordIds, Map<Long, Long> writeOffEndPeriodMap) {
        QFilter chargeOff = new QFilter("entry.writeoffid", "in", srcWriteOffRecordIds);
        chargeOff.and("ischargeoff", "=", true);
        // The balance effect is removed before deletion, using the same filter, so that the
        // balance step can still find the records.
        new BalanceOpInvoker().invokeBalDeleteOp(chargeOff.toArray(), BalanceSourceEnum.OTHER);
        DeleteServiceHelper.delete(COSTRECORD, chargeOff.toArray());
        // Sources are loaded with ischargeoff false, so the reversals just deleted are never
        // picked up here.
        DynamicObject[] srcRecords = getCostRecordDycs(srcWriteOffRecordIds);
        for (DynamicObject record : srcRecords) {
            record.set("ischargeoffed", false);
        }
        SaveServiceHelper.save(srcRecords);
    }

    /**
     * 只留下应付、应收核销记录中可红冲的（非委外完工入库单的）id
     */
    public void filterRecordIds(Set<Long> srcWriteOffRecordIds) {
        QFilter filter = new QFilter("id", "in", srcWriteOffRecordIds);
        // Verification records whose bill type is im_mdc_omcmplinbill are excluded.
        filter.and("billtype", "!=", "im_mdc_omcmplinbill");
        Set<Long> recordIds = new HashSet<>(srcWriteOffRecordIds.size());
        for (String entity : new String[]{"ap_verifyrecord", "ar_verifyrecord"}) {
            // Both the AP and the AR verification entities are queried, because an id can belong
            // to either.
            QueryServiceHelper.query(entity, "id", filter.toArray()).forEach(row -> recordIds.add(row.getLong("id")));
        }
        // Ids found in neither entity are dropped too. An empty result leaves the set empty, and
        // chargeOffWriteRecord then returns an empty map.
        srcWriteOffRecordIds.retainAll(recordIds);
    }

    /**
     * 核销记录生成的成本记录（不含红冲生成的）
     */
    public DynamicObject[] getCostRecordDycs(Set<Long> srcWriteOffRecordIds) {
        QFilter filter = new QFilter("entry.writeoffid", "in", srcWriteOffRecordIds);
        // Excluding reversals means a reversal is never built on top of another reversal.
        filter.and("ischargeoff", "=", false);
        return BusinessDataServiceHelper.load(COSTRECORD, "id,billno,costaccount,period,ischargeoffed,entry.writeoffid",
                filter.toArray());
    }

    private static void negate(DynamicObject row, String[] fields) {
        for (String field : fields) {
            // A null field is left null. A field whose value is not a BigDecimal would throw
            // ClassCastException.
            BigDecimal value = (BigDecimal) row.get(field);
            if (value != null) {
                row.set(field, value.negate());
            }
        }
    }
}
