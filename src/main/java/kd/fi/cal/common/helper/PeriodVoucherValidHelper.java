/*
 * Loads the current period of each cost account once, at construction. It then answers whether a
 * given period begin date falls before that account's current period, meaning the period is
 * already closed.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 删除凭证的期间校验：成本账簿当前期间之前的期间已结账
 */
public class PeriodVoucherValidHelper {

    private final Map<Long, DynamicObject> currentPeriodMap;

    public PeriodVoucherValidHelper(Set<Long> costAccountIds) {
        currentPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIds);
    }

    /**
     * 开始日期为 periodBeginDate 的期间在成本账簿中是否已结账（早于当前期间）
     */
    public boolean isClosedPeriod(long costAccountId, Date periodBeginDate) {
        DynamicObject currentPeriod = currentPeriodMap.get(costAccountId);
        // Unknown accounts and null dates count as open; a date equal to the current period's
        // start is open, and only strictly earlier dates are closed.
        return currentPeriod != null && periodBeginDate != null
                && periodBeginDate.before(currentPeriod.getDate("begindate"));
    }
}
