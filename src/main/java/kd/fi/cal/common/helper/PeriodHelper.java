/*
 * Resolves the periods attached to cost accounts and finds the period that follows a given one.
 * getCtrlPeriods queries cal_sysctrlentity entries for the accounts and collects the referenced
 * period ids. It loads those bd_period records from cache in one call and maps each account to its
 * period. The current-period and start-period lookups differ only in which column they read.
 * getNextPeriod finds the next non-adjustment period of the same period type by ordering on year
 * and period number.
 */
package kd.fi.cal.common.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算期间：成本账簿在核算系统控制（cal_sysctrlentity）中的启用期间、当前期间，以及会计期间的下一期间
 */
public class PeriodHelper {

    private static final String SYSCTRL = "cal_sysctrlentity";
    private static final String PERIOD = "bd_period";

    private PeriodHelper() {
    }

    /**
     * 成本账簿的当前期间，未结束初始化时为 null
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        // A single-account convenience; it returns null when the account has no stored current
        // period.
        return getCurrentPeriods(Collections.singleton(costAccountId)).get(costAccountId);
    }

    /**
     * 各成本账簿的当前期间，没有当前期间的账簿不在结果中
     */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        return getCtrlPeriods(costAccountIds, "currentperiod");
    }

    /**
     * 成本账簿的启用期间，未初始化时为 null
     */
    public static DynamicObject getStartPeriod(Long costAccountId) {
        return getCtrlPeriods(Collections.singleton(costAccountId), "startperiod").get(costAccountId);
    }

    /**
     * 同一期间类型中紧接其后的非调整期间，没有时为 null
     */
    public static DynamicObject getNextPeriod(Long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, PERIOD);
        if (period == null) {
            return null;
        }
        int year = period.getInt("periodyear");
        QFilter later = new QFilter("periodyear", ">", year);
        // A later period has a greater year, or the same year and a greater number; so period 12
        // of a year is followed by period 1 of the next year when no later period exists in that
        // year.
        later.or(new QFilter("periodyear", "=", year).and("periodnumber", ">", period.getInt("periodnumber")));
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype"));
        // Adjustment periods are skipped even when they fall between two regular periods.
        filter.and("isadjustperiod", "=", false);
        // Sorting by year and then number, with a limit of 1, returns the earliest later period.
        DynamicObjectCollection next = QueryServiceHelper.query(PERIOD, "id", new QFilter[]{filter, later},
                "periodyear,periodnumber", 1);
        return next.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(next.get(0).getLong("id"), PERIOD);
    }

    private static Map<Long, DynamicObject> getCtrlPeriods(Set<Long> costAccountIds, String periodField) {
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        DynamicObjectCollection rows = QueryServiceHelper.query(SYSCTRL,
                "entry.costaccount costaccount,entry." + periodField + " period", new QFilter[]{filter});
        Set<Object> periodIds = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            // A missing period reference reads as 0 and finds no period record.
            periodIds.add(row.getLong("period"));
        }
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(PERIOD, "id,number,name,"
                + "periodyear,periodnumber,periodtype,begindate,enddate", new QFilter[]{new QFilter("id", "in", periodIds)});
        Map<Long, DynamicObject> result = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // An account whose period id has no loaded record is left out rather than mapped to
            // null; if an account appears in several entries, the last one wins.
            DynamicObject period = periods.get(row.getLong("period"));
            if (period != null) {
                result.put(row.getLong("costaccount"), period);
            }
        }
        return result;
    }
}
