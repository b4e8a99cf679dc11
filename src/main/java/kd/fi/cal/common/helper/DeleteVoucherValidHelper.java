/*
 * Decides whether a voucher deletion must be refused because the relevant accounting period is
 * already closed. Each validator returns a localized error message naming what blocks the
 * deletion, or null when the deletion may go ahead. Closure is judged by the
 * PeriodVoucherValidHelper the caller passes in, which compares a period's begin date against each
 * cost account's current period. Cost records must be queried with the fields from
 * costRecordSelect, because doValidate reads those aliases.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 删除成本记录凭证的校验：按凭证类型（A 生成凭证、B 暂估、C 冲回、D 结转、E 费用）检查凭证所属期间是否已结账
 */
public class DeleteVoucherValidHelper {

    /**
     * The cost accounts that doTempValidate checks; the other validators use each record's own
     * account.
     */
    private final Set<Long> costAccountIds;
    /**
     * The voucher-to-period map that doTempValidate falls back on when it is passed none.
     */
    private final Map<Long, DynamicObject> voucherPeriodMap;

    /**
     * @param costAccountIds 成本记录的成本账簿
     * @param voucherPeriodMap 总账凭证id与期间，为 null 时按需加载
     */
    public DeleteVoucherValidHelper(Set<Long> costAccountIds, Map<Long, DynamicObject> voucherPeriodMap) {
        this.costAccountIds = costAccountIds;
        this.voucherPeriodMap = voucherPeriodMap;
    }

    /**
     * 校验所需的成本记录字段
     */
    public static String costRecordSelect() {
        // The aliases periodbegindate and writeoffbegindate are the names doValidate reads, so
        // renaming them here requires the same change there.
        return "id,billno,costaccount,period.begindate periodbegindate,writeoffperiod.begindate writeoffbegindate";
    }

    /**
     * 生成凭证：成本记录所在期间（isWriteOff 为 true 时取核销期间）已结账的不能删除
     */
    public String doValidate(DynamicObjectCollection costRecords, Long voucherId, boolean isWriteOff,
                             PeriodVoucherValidHelper periodHelper) {
        List<String> billNos = new ArrayList<>();
        for (DynamicObject costRecord : costRecords) {
            Date beginDate = costRecord.getDate("periodbegindate");
            // The write-off period is used only when it is requested and set; a record without one
            // falls back to its own period.
            if (isWriteOff && costRecord.getDate("writeoffbegindate") != null) {
                beginDate = costRecord.getDate("writeoffbegindate");
            }
            if (periodHelper.isClosedPeriod(costRecord.getLong("costaccount"), beginDate)) {
                billNos.add(costRecord.getString("billno"));
            }
        }
        // All blocking bill numbers are joined into one message, e.g. "CR001,CR002"; an empty
        // collection yields null.
        return billNos.isEmpty() ? null : ResManager.loadKDString("成本记录%s所在期间已结账，不能删除凭证。",
                "DeleteVoucherValidHelper_0", "fi-cal-common", String.join(",", billNos));
    }

    /**
     * 暂估凭证：总账凭证所在期间在成本记录的成本账簿中已结账的不能删除
     */
    public String doTempValidate(DynamicObjectCollection costRecords, Long voucherId, PeriodVoucherValidHelper periodHelper,
                                 Map<Long, DynamicObject> voucherPeriodMap) {
        // A map passed as an argument takes precedence over the constructor's map; when neither
        // exists, the voucher is loaded from gl_voucher.
        Map<Long, DynamicObject> periodMap = voucherPeriodMap != null ? voucherPeriodMap : this.voucherPeriodMap;
        DynamicObject period;
        if (periodMap != null) {
            period = periodMap.get(voucherId);
        } else {
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "id,period");
            period = voucher == null ? null : voucher.getDynamicObject("period");
        }
        // A voucher that cannot be found, or that has no period, passes validation.
        if (period == null) {
            return null;
        }
        // The first closed account ends the loop, so one message is returned however many accounts
        // are closed.
        for (Long costAccountId : costAccountIds) {
            if (periodHelper.isClosedPeriod(costAccountId, period.getDate("begindate"))) {
                return ResManager.loadKDString("暂估凭证所在期间已结账，不能删除凭证。", "DeleteVoucherValidHelper_1",
                        "fi-cal-common");
            }
        }
        return null;
    }

    /**
     * 冲回凭证：按核销期间校验
     */
    public String doDischargeValidate(DynamicObjectCollection costRecords, Long voucherId, PeriodVoucherValidHelper periodHelper) {
        // The discharge, carry-over and fee checks differ only in whether the write-off period
        // replaces the record's own period.
        return doValidate(costRecords, voucherId, true, periodHelper);
    }

    /**
     * 成本结转凭证：按核销期间校验
     */
    public String doCarryOverValidate(DynamicObjectCollection costRecords, Long voucherId, PeriodVoucherValidHelper periodHelper) {
        return doValidate(costRecords, voucherId, true, periodHelper);
    }

    /**
     * 费用凭证：按成本记录期间校验
     */
    public String doFeeValidate(DynamicObjectCollection costRecords, Long voucherId, PeriodVoucherValidHelper periodHelper) {
        return doValidate(costRecords, voucherId, false, periodHelper);
    }
}
