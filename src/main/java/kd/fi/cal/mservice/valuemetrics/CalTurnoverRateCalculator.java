/*
 * Computes inventory days for each cost-accounting org over the periods in a DateRange.
 * getOrgCostSum totals the actual cost of sales-out cost records (entity im_saloutbill) per org.
 * getBalSum averages each org's half of opening plus closing actual cost on main cost accounts.
 * innerCalculate adds an ALL_ORG_ID entry to both maps, divides cost by average balance, and turns
 * that ratio into days as 365 divided by it. Results are plain decimal strings at scale 4 keyed by
 * org id, and orgs with no usable ratio are left out.
 */
package kd.fi.cal.mservice.valuemetrics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.common.util.DBUtil;

/**
 * 周转率计算: 周转天数 = 一年天数/( (本年成本合计 / (期初余额 + 期末余额) / 2)
 */
public class CalTurnoverRateCalculator extends AbstractProductValueMetricsCalculator {


    private CalTurnoverRateCalculator() {
    }

    /**
     * Stores the metric number and period string in the inherited fields; the factory picks this
     * class for both the yearly and the monthly turnover-days metric.
     */
    public CalTurnoverRateCalculator(String valueMetricNumber, String periodStr) {
        this.valueMetricNumber = valueMetricNumber;
        this.periodStr = periodStr;
    }

    /**
     * 计算所有组织
     */
    @Override
    protected Map<Long, String> innerCalculate(DateRange dateRange) {
        // Loops over the cost map, so an org with balance rows but no cost rows gets no result.
        // The ALL_ORG_ID balance is the sum of each org's averaged balance, not an average over
        // all rows.
        DynamicObjectCollection rangePeriod = dateRange.getPeriod();
        Map<Long, BigDecimal> orgCostMap = this.getOrgCostSum(rangePeriod);
        BigDecimal totalValue = orgCostMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        orgCostMap.put(ALL_ORG_ID, totalValue);
        Map<Long, BigDecimal> orgBalMap = this.getBalSum(rangePeriod);
        BigDecimal balValue = orgBalMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        orgBalMap.put(ALL_ORG_ID, balValue);
        Map<Long, String> resultMap = new HashMap<>(orgCostMap.size());
        for (Map.Entry<Long, BigDecimal> entry : orgCostMap.entrySet()) {
            Long orgId = entry.getKey();
            BigDecimal numerator = entry.getValue();
            BigDecimal denominator = orgBalMap.get(orgId);
            // Skips an org when either side is missing or exactly zero, which also keeps the
            // divisions below from dividing by zero.
            if (denominator == null || numerator == null || BigDecimal.ZERO.compareTo(numerator) == 0 || BigDecimal.ZERO.compareTo(denominator) == 0) {
                continue;
            }
            BigDecimal b365 = new BigDecimal(365);
            // Scale 4, rounding half up. Example: cost 730 over average balance 365
            // gives 2.0000, and 365 / 2.0000 gives 182.5000 days.
            BigDecimal ratio = numerator.divide(denominator, 4, RoundingMode.HALF_UP);
            // A nonzero ratio can still round to zero at scale 4: cost 1 over balance 100000 gives
            // 0.0000, and such an org is dropped rather than divided by.
            if (ratio.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal turnoverDays = b365.divide(ratio, 4, RoundingMode.HALF_UP);
                resultMap.put(orgId, turnoverDays.toPlainString());
            }
        }
        return resultMap;
    }


    /**
     * Runs one query per period, binding its begin date, end date and id, and adds each org's cost
     * across periods: 100 in one period and 50 in the next total 150.
     */
    private Map<Long, BigDecimal> getOrgCostSum(DynamicObjectCollection rangePeriod) {
        Map<Long, BigDecimal> orgCostMap = new HashMap<>();
        for (int i = 0; i < rangePeriod.size(); i++) {
            DynamicObject periodDy = rangePeriod.get(i);
            Object[] params = new Object[]{
                    periodDy.getDate("begindate"),
                    periodDy.getDate("enddate"),
                    periodDy.getLong("id")};
            try (DataSet costSumDs = DBUtil.queryDataSet(this.getClass().getName() + "#getOrgCostSum", CAL_DB_ROUTE, this.getCostRecordSql(), params)) {
                Iterator<Row> iterator = costSumDs.iterator();
                while (iterator.hasNext()) {
                    Row next = iterator.next();
                    Long fcalorgid = next.getLong("fcalorgid");
                    BigDecimal sum = next.getBigDecimal("sum");
                    if (orgCostMap.containsKey(fcalorgid)) {
                        orgCostMap.put(fcalorgid, orgCostMap.get(fcalorgid).add(sum));
                    } else {
                        orgCostMap.put(fcalorgid, sum);
                    }
                }
            }
        }
        return orgCostMap;
    }


    /**
     * Queries each period's balance by id and numeric period number and halves opening plus
     * closing per org. It then divides each org's summed halves by the number of rows that org
     * had, giving a mean over the periods where it appeared.
     */
    private Map<Long, BigDecimal> getBalSum(DynamicObjectCollection rangePeriod) {
        Map<Long, BigDecimal> orgBalMap = new HashMap<>();
        Map<Long, Integer> orgPeriodCountMap = new HashMap<>();
        for (int i = 0; i < rangePeriod.size(); i++) {
            DynamicObject periodDy = rangePeriod.get(i);
            String number = periodDy.getString("number");
            // Periods whose number contains T are not queried, since the number is parsed as an
            // integer for the second query parameter.
            if (number != null && number.contains("T")){
                continue;
            }
            Object[] params = new Object[]{
                    periodDy.getLong("id"),
                    Integer.parseInt(number)};
            try (DataSet balSumDs = DBUtil.queryDataSet(this.getClass().getName() + "#getBalSum", CAL_DB_ROUTE, this.getCalBalSql(), params)) {
                Iterator<Row> iterator = balSumDs.iterator();
                while (iterator.hasNext()) {
                    Row next = iterator.next();
                    Long fcalorgid = next.getLong("fcalorgid");
                    BigDecimal factualcost = next.getBigDecimal("factualcost");
                    BigDecimal factualcost_bal = next.getBigDecimal("factualcost_bal");
                    BigDecimal sum = BigDecimal.ZERO;
                    if (factualcost != null) {
                        sum = sum.add(factualcost);
                    }
                    if (factualcost_bal != null) {
                        sum = sum.add(factualcost_bal);
                    }
                    // Null columns count as zero. Example: 100 and 300 give 200.0000. With several
                    // periods, the halves are added and then averaged over the org's periods below.
                    sum = sum.divide(new BigDecimal(2), 4, RoundingMode.HALF_UP);
                    orgPeriodCountMap.merge(fcalorgid, 1, Integer::sum);
                    if (orgBalMap.containsKey(fcalorgid)) {
                        orgBalMap.put(fcalorgid, orgBalMap.get(fcalorgid).add(sum));
                    } else {
                        orgBalMap.put(fcalorgid, sum);
                    }
                }
            }
        }
        // Example: halves of 200 and 400 from two periods sum to 600, and dividing by the count 2
        // gives 300.0000.
        orgBalMap.replaceAll((orgId, sum) -> sum.divide(new BigDecimal(orgPeriodCountMap.get(orgId)), 4, RoundingMode.HALF_UP));
        return orgBalMap;
    }

    /**
     * Two placeholders, bound by getBalSum as period id and then period number; only main cost
     * accounts are summed, grouped by org.
     */
    private String getCalBalSql() {
        StringBuilder sql = new StringBuilder();
        sql.append(" select t2.fcalorgid  as fcalorgid,sum(t1.factualcost) as factualcost,sum(t1.factualcost_bal) as factualcost_bal from t_cal_bal t1");
        sql.append(" inner join t_cal_costaccount t2 on t1.fcostaccountid = t2.fid");
        sql.append(" where t1.fperiodid =? ");   //期间id
        sql.append(" and t1.fperiod =? ");       // 具体期间
        sql.append(" and t2.fismainaccount = '1' ");
        sql.append(" group by t2.fcalorgid");

        return sql.toString();
    }

    /**
     * Three placeholders, bound by getOrgCostSum as begin date, end date and period id, in that
     * order.
     */
    private String getCostRecordSql() {
        StringBuilder sql = new StringBuilder();
        sql.append(" select record.fcalorgid as fcalorgid ,sum(detail.factualcost) as sum from t_cal_calcostrecord record ");
        sql.append(" inner join t_cal_calcostrecordentry detail on record.fid = detail.fid ");
        sql.append(" inner join t_cal_costaccount account on record.fcostaccountid = account.fid ");
        sql.append(" where account.fismainaccount  = '1' ");
        sql.append(" and record.fbookdate  >= ? ");
        sql.append(" and record.fbookdate  <= ? ");
        sql.append(" and record.fperiodid = ? ");
        sql.append(" and record.fbizentityobjectid ='im_saloutbill' ");
        sql.append(" group by record.fcalorgid ");
        return sql.toString();
    }
}
