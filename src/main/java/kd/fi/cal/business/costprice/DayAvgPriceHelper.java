/*
 * Holds a query scope fixed at construction. On each call it queries the audited IN cost record
 * entries booked on the given day, groups them by org and material, and divides summed actual cost
 * by summed quantity.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 日加权平均单价：核算组织、物料当天已审核入库成本记录的实际成本合计除以数量合计
 */
public class DayAvgPriceHelper {

    /**
     * 入库的核算单据类型
     */
    private static final String CALBILLTYPE_IN = "IN";

    private final Set<Long> calOrgIds;
    private final Date calDate;
    private final Set<Long> matIds;
    /**
     * An optional extra condition ANDed into the query; null adds nothing.
     */
    private final QFilter dimFilter;

    public DayAvgPriceHelper(Set<Long> calOrgIds, Date calDate, Set<Long> matIds, QFilter dimFilter) {
        this.calOrgIds = calOrgIds;
        this.calDate = calDate;
        this.matIds = matIds;
        this.dimFilter = dimFilter;
    }

    /**
     * 键为 核算组织ID_物料ID；当天入库数量合计为 0 的不在结果中
     */
    public Map<String, BigDecimal> getDayAvgPrice() {
        // The window is [start of day, start of next day), so a booking at any time that day
        // counts. The day is added through a Calendar in the default time zone.
        Date dayStart = DateUtils.getDayStartTime(calDate);
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTime(dayStart);
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("calbilltype", "=", CALBILLTYPE_IN);
        filter.and("bookdate", ">=", dayStart);
        filter.and("bookdate", "<", nextDay.getTime());
        // A null or empty org or material set leaves that dimension unrestricted.
        if (calOrgIds != null && !calOrgIds.isEmpty()) {
            filter.and("calorg", "in", calOrgIds);
        }
        if (matIds != null && !matIds.isEmpty()) {
            filter.and("entry.material", "in", matIds);
        }
        if (dimFilter != null) {
            filter.and(dimFilter);
        }
        Map<String, BigDecimal> prices = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord_subentity",
                "calorg,entry.material as material,entry.baseqty as baseqty,entry.actualcost as actualcost",
                filter.toArray(), null).groupBy(new String[]{"calorg", "material"}).sum("baseqty").sum("actualcost")
                .finish()) {
            for (Row row : dataSet) {
                BigDecimal qty = row.getBigDecimal("baseqty");
                // A null or zero quantity is skipped to avoid dividing by zero, so that key is
                // absent from the map.
                if (qty != null && qty.signum() != 0) {
                    prices.put(row.getLong("calorg") + "_" + row.getLong("material"),
                            row.getBigDecimal("actualcost").divide(qty, 10, RoundingMode.HALF_UP));
                }
            }
        }
        return prices;
    }
}
