/*
 * Checks that each cost record entry's actual cost equals the sum of its cost-element detail
 * actual costs, within the requested org, cost account and material scope. One query returns a row
 * per detail line. Rows are folded by entry id into a running total, and every mismatch becomes
 * one localized finding.
 */
package kd.fi.cal.business.datacheck.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.IDataCheckPlugin;

/**
 * 检查项“实际成本一致性”：核算成本记录每行分录的实际成本应等于其子要素明细（t_cal_costrecord_detail）实际成本之和
 */
public class ActCostIsSameCheckPlugin implements IDataCheckPlugin {

    @Override
    public List<String> check(DataCheckParam param) {
        List<QFilter> filters = new ArrayList<>();
        // A null or empty scope set adds no filter, so that dimension is not restricted.
        addInFilter(filters, "calorg", param.getCalorg());
        addInFilter(filters, "costaccount", param.getCostAccount());
        addInFilter(filters, "entry.material", param.getMaterial());
        // 分录 id -> {单据编号, 物料编码, 分录实际成本, 明细实际成本合计}
        Map<Long, Object[]> entries = new LinkedHashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "billno,entry.id as entryid,entry.material.number as materialnumber,entry.actualcost as actualcost,"
                        + "entry.subentrycostelement.sub_actualcost as detailcost",
                filters.toArray(new QFilter[0]), "billno,entry.seq")) {
            for (Row row : dataSet) {
                // The first row of an entry seeds the bill number, material number and actual
                // cost; later rows for the same entry only add to the total. The LinkedHashMap
                // keeps the query's billno, entry seq order, and findings are reported in that
                // order.
                Object[] entry = entries.computeIfAbsent(row.getLong("entryid"), id -> new Object[]{row.getString("billno"),
                        row.getString("materialnumber"), nullToZero(row.getBigDecimal("actualcost")), BigDecimal.ZERO});
                // A null detail cost counts as zero, so an entry whose rows carry no detail cost
                // totals zero.
                entry[3] = ((BigDecimal) entry[3]).add(nullToZero(row.getBigDecimal("detailcost")));
            }
        }
        List<String> findings = new ArrayList<>();
        for (Object[] entry : entries.values()) {
            BigDecimal actualCost = (BigDecimal) entry[2];
            BigDecimal detailCost = (BigDecimal) entry[3];
            // compareTo ignores scale, so 10.00 and 10 are equal. Example: actual cost 100 with
            // details 60 and 30 totals 90 and yields a finding that shows 100 and 90.
            if (actualCost.compareTo(detailCost) != 0) {
                findings.add(ResManager.loadKDString("核算成本记录%1$s物料%2$s的实际成本%3$s与子要素明细实际成本合计%4$s不一致。",
                        "ActCostIsSameCheckPlugin_0", "fi-cal-business", entry[0], entry[1],
                        actualCost.stripTrailingZeros().toPlainString(), detailCost.stripTrailingZeros().toPlainString()));
            }
        }
        return findings;
    }

    private static void addInFilter(List<QFilter> filters, String field, Set<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            filters.add(new QFilter(field, "in", ids));
        }
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
