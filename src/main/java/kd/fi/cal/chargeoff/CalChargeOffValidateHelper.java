/*
 * Checks cost records before reversal and reports every failing record at once. Messages are
 * collected, and if there are any, a single KDBizException is thrown with them joined by line
 * breaks.
 */
package kd.fi.cal.chargeoff;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 核销记录红冲校验：成本记录已红冲的，或所在期间早于成本账簿当前期间（已结账）的，不能红冲
 */
public class CalChargeOffValidateHelper {

    public void validate(Set<Long> srcWriteOffRecordIds, DynamicObject[] costRecords) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject record : costRecords) {
            String billno = record.getString("billno");
            if (record.getBoolean("ischargeoffed")) {
                errors.add(ResManager.loadKDString("成本记录%1$s已红冲，不能重复红冲。", "CalChargeOffValidateHelper_0",
                        "fi-cal-business", billno));
                // A record that is already reversed gets only that message, and the period check
                // is skipped.
                continue;
            }
            DynamicObject period = record.getDynamicObject("period");
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(record.getLong("costaccount"));
            // A period counts as closed when its end date is before the begin date of the current
            // period. A record with no period, or whose account has no current period, passes.
            if (period != null && curPeriod != null && period.getDate("enddate").before(curPeriod.getDate("begindate"))) {
                errors.add(ResManager.loadKDString("成本记录%1$s所在期间%2$s已结账，不能红冲。", "CalChargeOffValidateHelper_1",
                        "fi-cal-business", billno, period.getString("name")));
            }
        }
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("\r\n", errors));
        }
    }
}
