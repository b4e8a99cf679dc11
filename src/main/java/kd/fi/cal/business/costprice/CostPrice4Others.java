/*
 * Loads the matching price schemes ordered by number and uses only the first scheme's source list.
 * For each parameter it tries the sources in that order. Source 1 divides the current balance's
 * total actual cost by its quantity, and source 2 asks DayAvgPriceHelper for that day's inbound
 * average. The first non-null value is kept, unless it is negative while lessZeroFlag is set.
 * Results are keyed by the caller's own keys.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CostElementHelper;

/**
 * 为其他模块取成本价：按取价方案（cal_costpricescheme）分录所列的价格来源依次取价，取到即止。
 * <p>
 * 每个取价参数含 org（核算组织）、material（物料）、date（日期，Date 或 yyyy-MM-dd）；结果按参数的键返回
 * price（单价，取不到为 null）、pricesource（价格来源）与 scheme（方案编码）。
 */
public class CostPrice4Others {

    /**
     * 价格来源：即时余额的单位实际成本
     */
    public static final String SOURCE_BALANCE = "1";

    /**
     * 价格来源：当天入库的日加权平均单价
     */
    public static final String SOURCE_DAY_AVG = "2";

    /**
     * 为 true 时小于 0 的单价不取，改取下一个来源
     */
    private boolean lessZeroFlag = false;

    public void setLessZeroFlag(boolean lessZeroFlag) {
        this.lessZeroFlag = lessZeroFlag;
    }

    /**
     * 按取价方案为每个参数取价；没有符合条件的方案时返回 null
     */
    public Map<Object, Map<String, Object>> getPriceFromEntryParmsMap(Map<Object, Map<String, Object>> params,
                                                                      QFilter schemeFilter, String priceObject) {
        // Schemes are sorted by number, so when several match the filter, the first in number
        // order decides the sources.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("cal_costpricescheme", "id,number,entryentity",
                new QFilter[]{schemeFilter}, "number");
        if (schemes.length == 0) {
            return null;
        }
        List<String> sources = new ArrayList<>(4);
        for (DynamicObject entry : schemes[0].getDynamicObjectCollection("entryentity")) {
            sources.add(entry.getString("pricesource"));
        }
        Map<Object, Map<String, Object>> result = new HashMap<>(params.size());
        for (Map.Entry<Object, Map<String, Object>> param : params.entrySet()) {
            // A missing org or material becomes null and is passed on unchanged to each source.
            Long org = toLong(param.getValue().get("org"));
            Long material = toLong(param.getValue().get("material"));
            Date date = toDate(param.getValue().get("date"));
            Map<String, Object> price = new HashMap<>(4);
            price.put("scheme", schemes[0].getString("number"));
            // price and pricesource are present as null even when no source yields a value, so a
            // caller can tell that a scheme was found but no price was.
            price.put("price", null);
            price.put("pricesource", null);
            for (String source : sources) {
                BigDecimal value = getPrice(source, org, material, date);
                // Example with sources [1, 2] and lessZeroFlag true: the balance gives -5, which
                // is skipped; the day average gives 12, which is kept with pricesource 2. With the
                // flag false, -5 from source 1 would be kept.
                if (value != null && !(lessZeroFlag && value.signum() < 0)) {
                    price.put("price", value);
                    price.put("pricesource", source);
                    break;
                }
            }
            result.put(param.getKey(), price);
        }
        return result;
    }

    private BigDecimal getPrice(String source, Long org, Long material, Date date) {
        if (SOURCE_BALANCE.equals(source)) {
            return getBalancePrice(org, material);
        }
        // The day average needs a date; without one this yields null and the next source is tried.
        // The helper is built for one org and one material, so the only key to read is
        // org_material.
        if (SOURCE_DAY_AVG.equals(source) && date != null) {
            return new DayAvgPriceHelper(Collections.singleton(org), date, Collections.singleton(material), null)
                    .getDayAvgPrice().get(org + "_" + material);
        }
        // Any other source code yields null, which moves on to the next source.
        return null;
    }

    /**
     * 即时余额（endperiod 999999）的实际成本合计除以数量；新余额的数量取默认材料子要素行
     */
    private BigDecimal getBalancePrice(Long org, Long material) {
        // All rows matching these three fields are summed together, whatever their other columns
        // hold.
        QFilter filter = new QFilter("calorg", "=", org);
        filter.and("material", "=", material);
        filter.and("endperiod", "=", 999999);
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        if (CalBalanceModelHelper.isNewBalance()) {
            // Quantity is taken only from rows of the first default material sub-element, while
            // cost is summed over all rows. For example, rows (default, qty 10, cost 60) and
            // (other, qty 10, cost 40) give 100 / 10 = 10.
            Long defaultSubElement = CostElementHelper.getDefaultMaterialElements()[0];
            try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bal",
                    "costsubelement,baseqty_bal,actualcost_bal", filter.toArray(), null)) {
                for (Row row : rows) {
                    qty = defaultSubElement.equals(row.getLong("costsubelement")) ? qty.add(row.getBigDecimal("baseqty_bal")) : qty;
                    cost = cost.add(row.getBigDecimal("actualcost_bal"));
                }
            }
        } else {
            // The old balance model splits the data: quantity comes from cal_balance and cost from
            // the sub-element entries of cal_balance_subentity, both with the same filter.
            try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance",
                    "periodendqty", filter.toArray(), null)) {
                for (Row row : rows) {
                    qty = qty.add(row.getBigDecimal("periodendqty"));
                }
            }
            try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance_subentity",
                    "entryentity.sub_periodendactualcost as actualcost", filter.toArray(), null)) {
                for (Row row : rows) {
                    // A row with null actual cost is skipped instead of failing the addition.
                    cost = row.getBigDecimal("actualcost") == null ? cost : cost.add(row.getBigDecimal("actualcost"));
                }
            }
        }
        // Zero quantity returns null so the next source is tried; otherwise the quotient keeps 10
        // decimals, rounded half up.
        return qty.signum() == 0 ? null : cost.divide(qty, 10, RoundingMode.HALF_UP);
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString().trim());
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
        } catch (ParseException e) {
            // Date text that does not parse becomes a KDBizException carrying the parse message.
            throw new KDBizException(e.getMessage());
        }
    }
}
