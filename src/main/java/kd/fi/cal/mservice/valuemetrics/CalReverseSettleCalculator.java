/*
 * Computes the metric with a single grouped SQL count over settle logs whose current period is
 * among the DateRange's period ids. It then converts the per-org counts to strings and adds their
 * sum under ALL_ORG_ID.
 */
package kd.fi.cal.mservice.valuemetrics;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.common.util.DBUtil;

/**
 * 核算反结账次数指标
 * 计算逻辑：按核算组织统计主账簿在指定期间内成功的反结账日志条数，并汇总到全局组织
 */
public class CalReverseSettleCalculator extends AbstractProductValueMetricsCalculator {

    /**
     * Keeping the no-arg constructor private forces callers to supply both the metric number and
     * the period string.
     */
    private CalReverseSettleCalculator() {
    }

    public CalReverseSettleCalculator(String valueMetricNumber, String periodStr) {
        this.valueMetricNumber = valueMetricNumber;
        this.periodStr = periodStr;
    }


    @Override
    public Map<Long, String> innerCalculate(DateRange dateRange) {
        //获取计算指标的数据
        try (DataSet reverseSettleLogCount = DBUtil.queryDataSet(this.getClass().getName(), CAL_DB_ROUTE, this.getSql(dateRange))) {
            //数据组装

            Map<Long, BigDecimal> orgCountMap = new HashMap<>();
            Iterator<Row> iterator = reverseSettleLogCount.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                // The GROUP BY gives each org one row, so no put overwrites another org's count.
                orgCountMap.put(next.getLong("fcalorgid"), next.getBigDecimal("count"));
            }
            //计算全局组织的指标
            BigDecimal totalValue = orgCountMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            orgCountMap.put(ALL_ORG_ID, totalValue);

            Map<Long, String> resultMap = new HashMap<>(orgCountMap.size());
            for (Map.Entry<Long, BigDecimal> entry : orgCountMap.entrySet()) {
                // toPlainString writes the counts as plain digits, without exponent notation.
                resultMap.put(entry.getKey(), entry.getValue().toPlainString());
            }

            return resultMap;
        }
    }


    private String getSql(DateRange dateRange) {
        // dateRange must be non-null. The base calculate supplies a range for every metric number
        // except cal_periodInformation.
        DynamicObjectCollection period = dateRange.getPeriod();
        Set<Long> periodIds = new HashSet<>(period.size());
        for (int i = 0; i < period.size(); i++) {
            periodIds.add(period.get(i).getLong("id"));
        }
        StringBuilder sql = new StringBuilder();
        sql.append(" select account.fcalorgid as fcalorgid,count(logs.fid) as count from t_cal_settlelog logs ");
        sql.append(" inner join t_cal_costaccount account on logs.fcostaccountid =account.fid ");
        // Keeps only logs with success flag '1', on main cost accounts, with settle type 'B',
        // whose current period id is in the range.
        sql.append(" where logs.fsuccess = '1' ");
        sql.append(" and account.fismainaccount = '1' ");
        sql.append(" and logs.fsettletype = 'B' ");
        sql.append(" and logs.fcurrentperiodid in ").append(CalValueMetricsUtil.getInLongFromSet(periodIds));
        sql.append(" group by account.fcalorgid ");
        return sql.toString();

    }


}
