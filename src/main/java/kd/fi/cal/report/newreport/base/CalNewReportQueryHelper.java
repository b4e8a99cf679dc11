/*
 * Builds two cost reports as JSON arrays of per-material maps. Opening and closing stock come from
 * getBalance, which uses a year*100+period integer and the filters from getScope. Receipts and
 * issues come from cost records, using the same scope but with the material field prefixed by
 * entry. Rows come from newRows, which orders them by material number. The stock-age report then
 * spreads each closing quantity over day bands by walking receipts from newest to oldest. Running
 * sums are two-element arrays of quantity and amount, trimmed by plain before output.
 */
package kd.fi.cal.report.newreport.base;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.mservice.cal.param.StockAgeReportQueryParam;
import kd.fi.mservice.cal.param.StockGatherSumQueryParam;

/**
 * 新核算报表查询：存货收发存汇总表与库龄报表，结果为 JSON 数组，每个物料一行（按物料编码排序）。
 * 期初、期末取余额（新余额 cal_bal 或旧余额 cal_balance），收入、发出取核算成本记录。
 */
public class CalNewReportQueryHelper {

    /**
     * QTY and AMOUNT index every two-element sum array in this class: slot 0 holds quantity and
     * slot 1 holds amount.
     */
    private static final int QTY = 0;
    private static final int AMOUNT = 1;

    /**
     * Only static helpers, so no instances are made.
     */
    private CalNewReportQueryHelper() {
    }

    /**
     * 收发存汇总：每个物料的期初、收入、发出、期末数量与金额
     */
    public static String queryStockGatherReport(StockGatherSumQueryParam param) {
        // Both periods are read from the cache. Their begin dates bound the cost-record query, and
        // their period integers choose the balance rows.
        DynamicObject startPeriod = loadPeriod(param.getStartPeriodId());
        DynamicObject endPeriod = loadPeriod(param.getEndPeriodId());
        // Balance tables keep material on the header, so no prefix is used. Cost records keep it
        // on the entry, hence the entry. prefix below.
        List<QFilter> scope = getScope(param.getCalOrgId(), param.getCostAccountId(), param.getMaterialIds(), "");
        // This is the opening of the start period and the closing of the end period. For start
        // 202601 and end 202603, begin uses rows valid just before 202601 and end uses rows valid
        // at 202603.
        Map<Long, BigDecimal[]> begin = getBalance(scope, getPeriodInt(startPeriod), true);
        Map<Long, BigDecimal[]> end = getBalance(scope, getPeriodInt(endPeriod), false);
        List<QFilter> recordFilters = getScope(param.getCalOrgId(), param.getCostAccountId(), param.getMaterialIds(), "entry.");
        // Together with the next filter, this keeps records whose period begins within the start
        // and end periods' begin dates, inclusive, so every period from start through end counts.
        recordFilters.add(new QFilter("period.begindate", ">=", startPeriod.getDate("begindate")));
        recordFilters.add(new QFilter("period.begindate", "<=", endPeriod.getDate("begindate")));
        Map<Long, BigDecimal[]> in = new LinkedHashMap<>();
        Map<Long, BigDecimal[]> out = new LinkedHashMap<>();
        try (DataSet records = QueryServiceHelper.queryDataSet(CalNewReportQueryHelper.class.getName(), "cal_costrecord",
                "calbilltype,entry.material as material,entry.baseqty as qty,entry.actualcost as amount",
                recordFilters.toArray(new QFilter[0]), null)) {
            for (Row row : records) {
                // Any calbilltype other than IN, null included, is summed as an issue.
                Map<Long, BigDecimal[]> target = "IN".equals(row.getString("calbilltype")) ? in : out;
                add(target, row.getLong("material"), row.getBigDecimal("qty"), row.getBigDecimal("amount"));
            }
        }
        // The row set is the union of materials from all four maps. A material missing from one
        // map shows zeros for that part, and an id not found in bd_material gets no row.
        Map<String, Map<String, Object>> rows = newRows(begin.keySet(), end.keySet(), in.keySet(), out.keySet());
        for (Map<String, Object> row : rows.values()) {
            Long material = (Long) row.get("material");
            put(row, "begin", begin.get(material));
            put(row, "in", in.get(material));
            put(row, "out", out.get(material));
            put(row, "end", end.get(material));
        }
        // Rows come out in material-number order because newRows keys them by number in a TreeMap.
        return JSON.toJSONString(rows.values());
    }

    /**
     * 库龄：每个物料期末结存数量，按其最近的入库记录（先进先出，结存属于最晚的入库）分到各库龄段；
     * 入库记录不足以覆盖的结存归入最后一段（超过最大天数）
     */
    public static String queryStockAgeReport(StockAgeReportQueryParam param) {
        DynamicObject period = loadPeriod(param.getPeriodId());
        // Ages are measured to this end date, which also caps the receipts read below.
        Date endDate = period.getDate("enddate");
        // Each value is an upper day limit. The band search below assumes the limits are
        // ascending.
        List<Integer> bands = param.getAgeBands();
        Map<Long, BigDecimal[]> end = getBalance(getScope(param.getCalOrgId(), param.getCostAccountId(),
                param.getMaterialIds(), ""), getPeriodInt(period), false);
        List<QFilter> recordFilters = getScope(param.getCalOrgId(), param.getCostAccountId(), param.getMaterialIds(), "entry.");
        recordFilters.add(new QFilter("calbilltype", "=", "IN"));
        // There is no lower date bound, so any older receipt can still be consumed when recent
        // ones do not cover the stock.
        recordFilters.add(new QFilter("bookdate", "<=", endDate));
        Map<Long, BigDecimal> rest = new LinkedHashMap<>();
        Map<Long, BigDecimal[]> ageQty = new LinkedHashMap<>();
        // Seeds the quantity still to be allocated with the closing quantity, and one counter per
        // band plus an overflow slot. Bands of 30 and 90 give three slots.
        for (Map.Entry<Long, BigDecimal[]> balance : end.entrySet()) {
            rest.put(balance.getKey(), balance.getValue()[QTY]);
            ageQty.put(balance.getKey(), zeros(bands.size() + 1));
        }
        // Receipts are read newest first, so the stock on hand is assigned to the latest receipts
        // and older receipts are treated as already issued.
        try (DataSet records = QueryServiceHelper.queryDataSet(CalNewReportQueryHelper.class.getName(), "cal_costrecord",
                "bookdate,entry.material as material,entry.baseqty as qty", recordFilters.toArray(new QFilter[0]),
                "bookdate desc")) {
            for (Row row : records) {
                Long material = row.getLong("material");
                BigDecimal left = rest.get(material);
                // Skips materials with no closing balance row, materials already fully allocated,
                // and closing quantities of zero or below.
                if (left == null || left.signum() <= 0) {
                    continue;
                }
                // Takes the smaller of what remains and this receipt's quantity. A remainder of 40
                // against a receipt of 100 allocates 40 and leaves 0.
                BigDecimal qty = left.min(row.getBigDecimal("qty"));
                // Whole days from booking to period end, truncated, so a receipt 2.5 days old
                // counts as 2.
                long days = TimeUnit.MILLISECONDS.toDays(endDate.getTime() - row.getDate("bookdate").getTime());
                int band = 0;
                // Finds the first band whose limit is at least days. With bands 30 and 90, 30 days
                // lands in slot 0, 31 days in slot 1, and 91 days in overflow slot 2.
                while (band < bands.size() && days > bands.get(band)) {
                    band++;
                }
                BigDecimal[] ages = ageQty.get(material);
                ages[band] = ages[band].add(qty);
                rest.put(material, left.subtract(qty));
            }
        }
        // Only materials with a closing balance row get a row, even when the quantity is zero.
        Map<String, Map<String, Object>> rows = newRows(end.keySet());
        for (Map<String, Object> row : rows.values()) {
            Long material = (Long) row.get("material");
            BigDecimal[] ages = ageQty.get(material);
            BigDecimal left = rest.get(material);
            // max(ZERO) keeps a negative closing quantity, which was never allocated, from
            // reducing the overflow slot.
            ages[bands.size()] = ages[bands.size()].add(left.max(BigDecimal.ZERO));
            // This is the full closing quantity. With a negative balance it differs from the total
            // of the bands.
            row.put("qty", plain(end.get(material)[QTY]));
            Map<String, BigDecimal> byBand = new LinkedHashMap<>();
            int from = 0;
            // Each label starts at the previous limit plus one. Bands of 30 and 90 give 0-30,
            // 31-90 and then >90.
            for (int i = 0; i < bands.size(); i++) {
                byBand.put(from + "-" + bands.get(i), plain(ages[i]));
                from = bands.get(i) + 1;
            }
            // With no bands, all stock sits in the single slot labelled >-1.
            byBand.put(">" + (bands.isEmpty() ? -1 : bands.get(bands.size() - 1)), plain(ages[bands.size()]));
            row.put("ageqty", byBand);
        }
        return JSON.toJSONString(rows.values());
    }

    /**
     * 余额：期间（年*100+期）期初（opening）或期末的各物料结存数量与金额。余额行是期间 period 的期末结存，
     * 期间 endperiod 起被新的余额行取代（当前的余额行 endperiod 为 999999）。
     */
    public static Map<Long, BigDecimal[]> getBalance(List<QFilter> scope, int periodInt, boolean opening) {
        // The scope list is copied so that the caller's list, which is reused for other queries,
        // is not changed.
        List<QFilter> filters = new ArrayList<>(scope);
        // Opening takes the closing row of an earlier period that is still valid at periodInt.
        // Closing takes a row of periodInt or earlier that is not replaced until after it. Take
        // rows 202601 (endperiod 202603) and 202603 (endperiod 999999). The opening of 202603
        // picks the first row, because 202601 < 202603 and 202603 >= 202603. The closing of 202603
        // picks the second row.
        filters.add(new QFilter("period", opening ? "<" : "<=", periodInt));
        filters.add(new QFilter("endperiod", opening ? ">=" : ">", periodInt));
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        Map<Long, BigDecimal[]> balances = new LinkedHashMap<>();
        String algoKey = CalNewReportQueryHelper.class.getName();
        // The balance model flag decides which table is read. Either way the map holds quantity
        // and amount per material.
        if (CalBalanceModelHelper.isNewBalance()) {
            // 新余额每个成本子要素一行，数量取默认材料子要素行
            Long defaultSubElement = CostElementHelper.getDefaultMaterialElements()[0];
            try (DataSet bal = QueryServiceHelper.queryDataSet(algoKey, "cal_bal",
                    "material,costsubelement,baseqty_bal as qty,actualcost_bal as amount", filterArray, null)) {
                for (Row row : bal) {
                    // Rows for other sub-elements add zero quantity, so a material's quantity is
                    // counted once while the amounts of all its sub-element rows add up.
                    BigDecimal qty = defaultSubElement.equals(row.getLong("costsubelement")) ? row.getBigDecimal("qty") : BigDecimal.ZERO;
                    add(balances, row.getLong("material"), qty, row.getBigDecimal("amount"));
                }
            }
            return balances;
        }
        // In the old model, quantity comes from the header and amounts come from entryentity rows,
        // in separate queries. Reading both in one query would repeat the header quantity on every
        // entry row.
        try (DataSet bal = QueryServiceHelper.queryDataSet(algoKey, "cal_balance", "material,periodendqty as qty",
                filterArray, null)) {
            for (Row row : bal) {
                add(balances, row.getLong("material"), row.getBigDecimal("qty"), BigDecimal.ZERO);
            }
        }
        // Adds only amounts, one per entry row, into the same pairs that the query above started.
        try (DataSet detail = QueryServiceHelper.queryDataSet(algoKey, "cal_balance",
                "material,entryentity.sub_periodendactualcost as amount", filterArray, null)) {
            for (Row row : detail) {
                add(balances, row.getLong("material"), BigDecimal.ZERO, row.getBigDecimal("amount"));
            }
        }
        return balances;
    }

    /**
     * 核算组织、成本账簿、物料的过滤条件（为空的不过滤）；materialPrefix 为物料所在分录的前缀
     */
    public static List<QFilter> getScope(Long calOrgId, Long costAccountId, Set<Long> materialIds, String materialPrefix) {
        // Null or empty arguments add no filter, so a call with all nulls returns an empty list
        // that limits nothing.
        List<QFilter> filters = new ArrayList<>();
        if (calOrgId != null) {
            filters.add(new QFilter("calorg", "=", calOrgId));
        }
        if (costAccountId != null) {
            filters.add(new QFilter("costaccount", "=", costAccountId));
        }
        if (materialIds != null && !materialIds.isEmpty()) {
            // The prefix entry. gives entry.material for cost-record entries, and an empty prefix
            // gives material for balance headers.
            filters.add(new QFilter(materialPrefix + "material", "in", materialIds));
        }
        return filters;
    }

    public static int getPeriodInt(DynamicObject period) {
        // Year 2026 and period 3 give 202603. This ordering holds only while period numbers stay
        // below 100, which the balance filters depend on.
        return period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }

    private static DynamicObject loadPeriod(Long periodId) {
        // The callers read periodyear, periodnumber, begindate or enddate from the record returned
        // here.
        return BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
    }

    private static void add(Map<Long, BigDecimal[]> target, Long material, BigDecimal qty, BigDecimal amount) {
        // Creates a zeroed quantity and amount pair the first time a material is seen, so callers
        // can add without checking. Null inputs count as zero.
        BigDecimal[] sums = target.computeIfAbsent(material, key -> zeros(2));
        sums[QTY] = sums[QTY].add(qty == null ? BigDecimal.ZERO : qty);
        sums[AMOUNT] = sums[AMOUNT].add(amount == null ? BigDecimal.ZERO : amount);
    }

    private static void put(Map<String, Object> row, String prefix, BigDecimal[] sums) {
        // A missing sum array writes zeros, so every row carries all of its keys.
        row.put(prefix + "qty", plain(sums == null ? BigDecimal.ZERO : sums[QTY]));
        row.put(prefix + "amount", plain(sums == null ? BigDecimal.ZERO : sums[AMOUNT]));
    }

    private static BigDecimal plain(BigDecimal value) {
        // Strips trailing zeros for output. 12.500 becomes 12.5, and 100.00 becomes 100, because
        // stripTrailingZeros alone gives 1E+2 and toPlainString writes that back as 100.
        return new BigDecimal(value.stripTrailingZeros().toPlainString());
    }

    private static BigDecimal[] zeros(int size) {
        BigDecimal[] zeros = new BigDecimal[size];
        Arrays.fill(zeros, BigDecimal.ZERO);
        return zeros;
    }

    /** One row per material of the id sets, with its number and name, ordered by material number. */
    @SafeVarargs
    private static Map<String, Map<String, Object>> newRows(Set<Long>... materialIdSets) {
        // Merges the sets in order without duplicates, so a material found in several maps is
        // queried once.
        List<Long> ids = new ArrayList<>();
        for (Set<Long> materialIds : materialIdSets) {
            for (Long id : materialIds) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        // Rows are keyed by material number, so they come out sorted by number. If two materials
        // share a number, only the row read last is kept.
        Map<String, Map<String, Object>> rows = new TreeMap<>();
        try (DataSet materials = QueryServiceHelper.queryDataSet(CalNewReportQueryHelper.class.getName(), "bd_material",
                "id,number,name", new QFilter("id", "in", ids).toArray(), null)) {
            for (Row material : materials) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("material", material.getLong("id"));
                row.put("materialnumber", material.getString("number"));
                row.put("materialname", material.getString("name"));
                rows.put(material.getString("number"), row);
            }
        }
        return rows;
    }
}
