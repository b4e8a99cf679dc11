/*
 * Rebuilds balance rows from scratch for every dimension touched by a set of cost records.
 * recalculate first reads the given records to learn their dimension keys, cost accounts and
 * materials. It then re-reads all matching status C records for those accounts and materials and
 * keeps only rows whose key was touched. It sums quantity and per-element cost by period, deletes
 * the existing balances of those dimensions, and saves cumulative rows shaped for cal_balance or
 * cal_bal.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;

/**
 * 余额计算：按成本记录所在的维度，用该维度全部已审核的成本记录重算余额（入库加、出库减）。
 * 每个维度每个有发生的期间一行：期间 period 起有效，至下一行的期间 endperiod（当前有效为 999999），
 * 期末数量、期末实际成本。旧模型为 cal_balance（核算要素在分录上），新模型为 cal_bal（每个子要素一行）。
 */
public class BalanceCalculator {

    /** 当前有效余额的结束期间 */
    static final int CURRENT_END_PERIOD = 999999;

    /** 表头上的维度，其余维度在成本记录分录上 */
    private static final Set<String> HEAD_DIMS = new HashSet<>(java.util.Arrays.asList("calorg", "costaccount", "storageorgunit"));

    /** 取自成本记录最新一行的非维度字段 */
    private static final String[] ATTRS = {"baseunit", "accounttype", "stocktype"};

    /**
     * 成本记录分录变化后，按旧余额模型重算其维度的余额
     *
     * @param costRecordEntryIds 成本记录分录id
     * @param source 来源
     */
    public void updateBalance4Others(Object[] costRecordEntryIds, BalanceSourceEnum source) {
        // Entry ids are turned into their cost record ids, because recalculate works on whole
        // records.
        Set<Long> ids = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "id",
                new QFilter("entry.id", "in", costRecordEntryIds).toArray(), null)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }
        // Always uses the old model and keeps the records counted.
        recalculate(ids, false, false);
    }

    /**
     * 重算这些成本记录所在维度的余额
     *
     * @param costRecordIds 成本记录id
     * @param newBalance 是否新余额模型（cal_bal）
     * @param leaveOut 是否不计入这些成本记录（将删除时）
     */
    static void recalculate(Set<Long> costRecordIds, boolean newBalance, boolean leaveOut) {
        // Null or empty input returns before any query, delete or save.
        if (costRecordIds == null || costRecordIds.isEmpty()) {
            return;
        }
        // Without cost element and base unit fields, one key covers all elements of a dimension.
        List<String> dims = new ArrayList<>(new BalanceDimFieldParser().getBalanceFields(false, false));
        // calorg is not among the parser's fields, so it is put first in the key.
        dims.add(0, "calorg");
        // 受影响的维度
        Set<Object> accounts = new HashSet<>(16);
        // Accounts and materials only narrow the second query and the delete; the exact match is
        // done by key.
        Set<Object> materials = new HashSet<>(16);
        Set<String> keys = new HashSet<>(16);
        // Without detail columns, each cost record entry gives exactly one row here.
        try (DataSet dataSet = queryRecords(dims, new QFilter("id", "in", costRecordIds), false)) {
            for (Row row : dataSet) {
                keys.add(key(row, dims));
                accounts.add(row.getLong("costaccount"));
                materials.add(row.getLong("material"));
            }
        }
        // If none of the ids are found, nothing is deleted or saved.
        if (keys.isEmpty()) {
            return;
        }
        // 维度 -> 期间 -> 发生数量及各子要素（"要素#子要素"）的发生成本
        Map<String, TreeMap<Integer, PeriodMove>> moves = new LinkedHashMap<>(16);
        Map<String, Row> dimRows = new LinkedHashMap<>(16);
        // Loaded lazily, at most once per call, and only when a row without a sub-element appears.
        Long[] defaultElements = null;
        QFilter filter = new QFilter("costaccount", "in", accounts);
        filter.and("entry.material", "in", materials);
        // Only status C records count. A passed-in record with another status adds nothing, but
        // its dimension is still rebuilt from the other records.
        filter.and("billstatus", "=", "C");
        Set<Long> countedEntries = new HashSet<>(16);
        try (DataSet dataSet = queryRecords(dims, filter, true)) {
            for (Row row : dataSet) {
                String key = key(row, dims);
                // && binds tighter than ||, so a row is skipped when its key was not touched, or
                // when leaveOut is set and the row belongs to one of the passed records.
                if (!keys.contains(key) || leaveOut && costRecordIds.contains(row.getLong("id"))) {
                    continue;
                }
                // Rows arrive ordered by period and entry id, so the last row stored per key,
                // which supplies the dimension values and ATTRS, comes from the latest period.
                dimRows.put(key, row);
                // The period code is year × 100 + period number, so period 12 of year y (y12)
                // sorts below period 1 of year y + 1. This holds as long as period numbers stay
                // below 100.
                int period = row.getInteger("periodyear") * 100 + row.getInteger("periodnumber");
                PeriodMove move = moves.computeIfAbsent(key, k -> new TreeMap<>()).computeIfAbsent(period, k -> new PeriodMove());
                // Every row of the period overwrites this value, so the last row read supplies it.
                move.periodId = row.getLong("period");
                // Only OUT subtracts; any other value, including null, adds.
                BigDecimal sign = "OUT".equals(row.getString("calbilltype")) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
                // 带核算要素明细时一个分录有多行，数量只计一次
                boolean firstRow = countedEntries.add(row.getLong("entryid"));
                if (firstRow) {
                    move.qty = move.qty.add(nvl(row.getBigDecimal("baseqty")).multiply(sign));
                }
                Long subElement = row.getLong("costsubelement");
                // A row with no sub-element, or sub-element 0, is handled as having no element
                // detail.
                if (subElement == null || subElement == 0L) {
                    // 没有核算要素明细时，实际成本记在默认材料要素上；新余额零成本也要这一行，数量记在其上
                    if (defaultElements == null) {
                        defaultElements = CostElementHelper.getDefaultMaterialElements();
                    }
                    BigDecimal cost = nvl(row.getBigDecimal("actualcost"));
                    // The firstRow check keeps the entry-level cost from being added more than
                    // once.
                    if (firstRow && (cost.signum() != 0 || newBalance)) {
                        move.add(defaultElements[1] + "#" + defaultElements[0], cost.multiply(sign));
                    }
                } else {
                    // Each sub-element row adds its own signed cost; these rows are not
                    // de-duplicated.
                    move.add(row.getLong("costelement") + "#" + subElement, nvl(row.getBigDecimal("subactualcost")).multiply(sign));
                }
            }
        }
        // Runs after all reading and before saving. A dimension left with no counted records, for
        // example after leaveOut, is deleted and not written again.
        deleteBalances(newBalance, dims, keys, accounts, materials);
        List<DynamicObject> balances = new ArrayList<>(16);
        for (Map.Entry<String, TreeMap<Integer, PeriodMove>> dim : moves.entrySet()) {
            Row dimRow = dimRows.get(dim.getKey());
            // Quantity and cost balances are running totals carried across the periods of one
            // dimension.
            BigDecimal qtyBal = BigDecimal.ZERO;
            Map<String, BigDecimal> costBal = new LinkedHashMap<>(16);
            List<Integer> periods = new ArrayList<>(dim.getValue().keySet());
            for (int i = 0; i < periods.size(); i++) {
                Integer period = periods.get(i);
                // Each row is valid until the next period with movements. For period codes 101 and
                // 103, the rows span 101 to 103 and 103 to 999999.
                int endPeriod = i + 1 < periods.size() ? periods.get(i + 1) : CURRENT_END_PERIOD;
                PeriodMove move = dim.getValue().get(period);
                qtyBal = qtyBal.add(move.qty);
                for (Map.Entry<String, BigDecimal> element : move.costs.entrySet()) {
                    // Once an element appears, it stays in costBal, so later periods repeat its
                    // carried balance.
                    costBal.put(element.getKey(), nvl(costBal.get(element.getKey())).add(element.getValue()));
                }
                if (newBalance) {
                    // One row per element per period, including elements with no movement that
                    // period.
                    for (Map.Entry<String, BigDecimal> element : costBal.entrySet()) {
                        DynamicObject bal = newBalance("cal_bal", dimRow, dims, period, endPeriod, element.getKey());
                        bal.set("periodid", move.periodId);
                        bal.set("baseqty_bal", qtyBal);
                        bal.set("actualcost_bal", element.getValue());
                        // actualcost is this period's movement, 0 when the element did not move;
                        // actualcost_bal is the running total.
                        bal.set("actualcost", nvl(move.costs.get(element.getKey())));
                        balances.add(bal);
                    }
                } else {
                    // Old model: one header per period, with the quantity on the header and each
                    // element's balance in entryentity.
                    DynamicObject bal = newBalance("cal_balance", dimRow, dims, period, endPeriod, null);
                    bal.set("periodendqty", qtyBal);
                    for (Map.Entry<String, BigDecimal> element : costBal.entrySet()) {
                        DynamicObject detail = bal.getDynamicObjectCollection("entryentity").addNew();
                        String[] ids = element.getKey().split("#");
                        detail.set("costelement", Long.valueOf(ids[0]));
                        detail.set("costsubelement", Long.valueOf(ids[1]));
                        detail.set("sub_periodendactualcost", element.getValue());
                    }
                    balances.add(bal);
                }
            }
        }
        // Nothing is saved when no counted rows remain.
        if (!balances.isEmpty()) {
            SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Sorted by period and entry id; dimRows and the firstRow check depend on this order.
     */
    private static DataSet queryRecords(List<String> dims, QFilter filter, boolean withDetail) {
        StringBuilder select = new StringBuilder("id,period,period.periodyear as periodyear,"
                + "period.periodnumber as periodnumber,calbilltype,entry.id as entryid,entry.baseqty as baseqty,"
                + "entry.actualcost as actualcost");
        for (String dim : dims) {
            // Entry dimensions are aliased to their bare names, so key() reads the same column
            // names from cost records and from balance rows.
            select.append(',').append(HEAD_DIMS.contains(dim) ? dim : "entry." + dim + " as " + dim);
        }
        for (String attr : ATTRS) {
            select.append(",entry.").append(attr).append(" as ").append(attr);
        }
        // Detail columns give one row per sub-element, so an entry can appear several times.
        if (withDetail) {
            select.append(",entry.subentrycostelement.costelement as costelement,"
                    + "entry.subentrycostelement.costsubelement as costsubelement,"
                    + "entry.subentrycostelement.sub_actualcost as subactualcost");
        }
        return QueryServiceHelper.queryDataSet(BalanceCalculator.class.getName(), "cal_costrecord",
                select.toString(), filter.toArray(), "period.periodyear,period.periodnumber,entry.id");
    }

    /** 删除这些维度原有的余额 */
    private static void deleteBalances(boolean newBalance, List<String> dims, Set<String> keys, Set<Object> accounts,
                                       Set<Object> materials) {
        // The balance entity has the dimensions as plain fields, so the same key() comparison
        // picks out exactly the touched dimensions.
        String entity = newBalance ? "cal_bal" : "cal_balance";
        QFilter filter = new QFilter("costaccount", "in", accounts);
        filter.and("material", "in", materials);
        Set<Long> ids = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(BalanceCalculator.class.getName(), entity,
                "id," + String.join(",", dims), filter.toArray(), null)) {
            for (Row row : dataSet) {
                if (keys.contains(key(row, dims))) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(entity, new QFilter("id", "in", ids).toArray());
        }
    }

    /**
     * element is null for the old model, where elements go into entries instead.
     */
    private static DynamicObject newBalance(String entity, Row dimRow, List<String> dims, int period, int endPeriod,
                                            String element) {
        DynamicObject bal = BusinessDataServiceHelper.newDynamicObject(entity);
        for (String dim : dims) {
            bal.set(dim, dimRow.get(dim));
        }
        for (String attr : ATTRS) {
            bal.set(attr, dimRow.get(attr));
        }
        // Stores the period code, such as y × 100 + n, not the period id; cal_bal gets the id
        // separately in periodid.
        bal.set("period", period);
        bal.set("endperiod", endPeriod);
        if (element != null) {
            String[] ids = element.split("#");
            bal.set("costelement", Long.valueOf(ids[0]));
            bal.set("costsubelement", Long.valueOf(ids[1]));
        }
        return bal;
    }

    /**
     * Values are trimmed and null becomes an empty string, each followed by '|'. For example,
     * calorg 1 and costaccount 2 start the key with "1|2|", and a null and an empty value give the
     * same key.
     */
    private static String key(Row row, List<String> dims) {
        StringBuilder key = new StringBuilder();
        for (String dim : dims) {
            Object value = row.get(dim);
            key.append(value == null ? "" : value.toString().trim()).append('|');
        }
        return key.toString();
    }

    /** 一个维度一个期间的发生额 */
    private static final class PeriodMove {
        /**
         * Period id from the last row of this period.
         */
        private Long periodId;
        private BigDecimal qty = BigDecimal.ZERO;
        /**
         * Keyed by "element#sub-element"; insertion order sets the order of the saved element
         * rows.
         */
        private final Map<String, BigDecimal> costs = new LinkedHashMap<>(4);

        /**
         * Adds the signed cost to what the element already has this period, starting from zero.
         */
        private void add(String element, BigDecimal cost) {
            costs.put(element, nvl(costs.get(element)).add(cost));
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
