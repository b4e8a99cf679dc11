/*
 * Collects diff-share metrics over the last 30 days and records them through
 * BizMetricsServiceHelper under the fixed app and form names. collect runs four steps in a fixed
 * order. Each step queries its own data set, groups rows by cost account in HashMaps, and then
 * records one metric point per account, labelled with the account id, name and a localized
 * message; it also logs the same labels. The first step reads cal_stdcostdiffbill by createtime,
 * and the other three read the calc report by calcdate. The steps share no state, and an exception
 * in one skips the later ones while the task logs it.
 */
package kd.fi.cal.mservice.execute;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.mservice.api.IMetricCollector;

/**
 * 差异分摊相关指标采集器
 */
public class DiffShareMetricCollector implements IMetricCollector {

    private static final Log logger = LogFactory.getLog(DiffShareMetricCollector.class);
    /**
     * APP and FORM are the first two arguments of every record call in this class.
     */
    private static final String APP = "fi";
    private static final String FORM = "cal_observable";
    /**
     * Report entity read by the three timing and status steps, each limited to the last 30 days by
     * calcdate.
     */
    private static final String DIFF_CALC_REPORT = "sca_restore_calcreport";

    @Override
    public void collect() {
        // Each step takes its own now, so the windows and timestamps of the metrics from one run
        // can differ slightly.
        collectDiffBillCountByPeriod();
        collectDiffCalcAvgTime();
        collectDiffCalcMaxTime();
        collectDiffCalcStatusStats();
    }

    @Override
    public String getModuleName() {
        // Module name the task uses when logging a failure of this collector.
        return "diffshare";
    }

    /**
     * 收集差异单数量分布
     * 查询近30天创建的差异单，按期间统计数量
     */
    private void collectDiffBillCountByPeriod() {
        // now is both the end point of the window and the timestamp of every point this step
        // records.
        Date now = new Date();
        // The window is 30 days. 30 × 86,400,000 ms is
        // 2,592,000,000, which is larger than int can hold, so the long literal is needed.
        Date thirtyDaysAgo = new Date(now.getTime() - 30L * 24 * 60 * 60 * 1000);

        // The lower bound is inclusive and there is no upper bound, so rows with a createtime
        // after now are counted too.
        QFilter timeFilter = new QFilter("createtime", ">=", thirtyDaysAgo);

        try (DataSet diffDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_stdcostdiffbill",
                "costaccount,costaccount.name as costAccountName,period.number as periodNumber,id",
                timeFilter.toArray(), null)) {

            // Three maps keyed by cost-account id as a string: counts per period, the last name
            // seen, and total rows across all periods.
            Map<String, Map<String, Integer>> accountPeriodMap = new HashMap<>(16);
            Map<String, String> accountNameMap = new HashMap<>(16);
            Map<String, Integer> accountTotalMap = new HashMap<>(16);

            while (diffDs.hasNext()) {
                Row row = diffDs.next();
                String costAccountId = String.valueOf(row.getLong("costaccount"));
                String costAccountName = row.getString("costAccountName");
                String period = row.getString("periodNumber");

                // Example: rows for account 7 in periods P1, P1 and P2 give {P1=2, P2=1} here and
                // a total of 3.
                accountPeriodMap.computeIfAbsent(costAccountId, k -> new HashMap<>());
                accountPeriodMap.get(costAccountId).merge(period, 1, Integer::sum);
                // The name is overwritten on every row, so the name from the last row read for an
                // account wins.
                accountNameMap.put(costAccountId, costAccountName);
                accountTotalMap.merge(costAccountId, 1, Integer::sum);
            }

            for (Map.Entry<String, Map<String, Integer>> entry : accountPeriodMap.entrySet()) {
                String costAccountId = entry.getKey();
                // The total equals the sum of this account's period counts, because both are
                // incremented once per row.
                int accountTotal = accountTotalMap.getOrDefault(costAccountId, 0);
                Map<String, String> labels = new HashMap<>(16);
                labels.put("costAccount", costAccountId);
                labels.put("costAccountName", accountNameMap.getOrDefault(costAccountId, costAccountId));
                for (Map.Entry<String, Integer> periodEntry : entry.getValue().entrySet()) {
                    // period and count are comma-joined in the same inner loop, so the i-th count
                    // belongs to the i-th period; with the example above the labels read
                    // period=P1,P2 and count=2,1, in HashMap iteration order.
                    labels.merge("period", String.valueOf(periodEntry.getKey()), (a, b) -> a + "," + b);
                    labels.merge("count", periodEntry.getValue().toString(), (a, b) -> a + "," + b);
                }
                labels.put("dataCount", String.valueOf(accountTotal));
                labels.put("message", ResManager.loadKDString("统计近一月的差异单，period:期间，count:数量", "DiffShareMetricCollector_0", "fi-cal-mservice"));
                logger.info("fi_cal_diffBillCount labels={}, value={}", labels, accountTotal);

                // The metric value is the account's row total, so an account with no rows in the
                // window produces no point.
                BizMetricsServiceHelper.record(APP, FORM, "fi_cal_diffBillCount", now, labels, accountTotal);
            }
        }
    }

    /**
     * 收集差异分摊计算平均耗时
     */
    private void collectDiffCalcAvgTime() {
        // Same 30-day window as the step above, applied to calcdate.
        Date now = new Date();
        Date thirtyDaysAgo = new Date(now.getTime() - 30L * 24 * 60 * 60 * 1000);

        QFilter timeFilter = new QFilter("calcdate", ">=", thirtyDaysAgo);
        // Only report rows with billtype "2" (diff share) feed these metrics.
        timeFilter.and("billtype", "=", "2");

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                DIFF_CALC_REPORT,
                "costaccount,costaccount.name as costAccountName,usetime",
                timeFilter.toArray(), null)) {

            // 用 [totalTime, count] 做累加
            Map<String, long[]> accountTimeMap = new HashMap<>(16);
            Map<String, String> accountNameMap = new HashMap<>(16);

            while (ds.hasNext()) {
                Row row = ds.next();
                String costAccountId = String.valueOf(row.getLong("costaccount"));
                String costAccountName = row.getString("costAccountName");
                long useTime = row.getLong("usetime");

                // Rows with a usetime of zero or less are dropped, so they affect neither the sum
                // nor the count, and an account that has only such rows is not reported.
                if (useTime > 0) {
                    accountTimeMap.computeIfAbsent(costAccountId, k -> new long[]{0, 0});
                    accountTimeMap.get(costAccountId)[0] += useTime;
                    accountTimeMap.get(costAccountId)[1] += 1;
                    accountNameMap.put(costAccountId, costAccountName);
                }
            }

            for (Map.Entry<String, long[]> entry : accountTimeMap.entrySet()) {
                long[] timeAndCount = entry.getValue();
                // count is at least 1 because an entry exists only after a positive usetime. For
                // example, usetimes of 120 and 60 give 180 / 2 = 90.0, in whatever unit usetime is
                // stored.
                double avgSeconds = (double) timeAndCount[0] / timeAndCount[1];
                Map<String, String> labels = new HashMap<>(16);
                labels.put("costAccount", entry.getKey());
                labels.put("costAccountName", accountNameMap.getOrDefault(entry.getKey(), entry.getKey()));
                // The average is written as its full double string, for example 90.0 or
                // 33.333333333333336.
                labels.put("avgTime", String.valueOf(avgSeconds));
                labels.put("message", ResManager.loadKDString("统计近一月的差异分摊计算报告，avgTime:平均耗时", "DiffShareMetricCollector_2", "fi-cal-mservice"));
                logger.info("fi_cal_diffCalcAvgTime labels={}, value={}", labels, avgSeconds);

                BizMetricsServiceHelper.record(APP, FORM, "fi_cal_diffCalcAvgTime", now, labels, avgSeconds);
            }
        }
    }

    /**
     * 收集差异分摊计算最大耗时
     */
    private void collectDiffCalcMaxTime() {
        Date now = new Date();
        Date thirtyDaysAgo = new Date(now.getTime() - 30L * 24 * 60 * 60 * 1000);

        QFilter timeFilter = new QFilter("calcdate", ">=", thirtyDaysAgo);
        timeFilter.and("billtype", "=", "2");

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                DIFF_CALC_REPORT,
                "costaccount,costaccount.name as costAccountName,usetime",
                timeFilter.toArray(), null)) {

            // Holds the largest positive usetime for each account, kept by merging with Math::max.
            Map<String, Long> accountMaxTimeMap = new HashMap<>();
            Map<String, String> accountNameMap = new HashMap<>();

            while (ds.hasNext()) {
                Row row = ds.next();
                String costAccountId = String.valueOf(row.getLong("costaccount"));
                String costAccountName = row.getString("costAccountName");
                long useTime = row.getLong("usetime");

                if (useTime > 0) {
                    // Example: usetimes of 40, 95 and 60 for one account leave 95.
                    accountMaxTimeMap.merge(costAccountId, useTime, Math::max);
                    accountNameMap.put(costAccountId, costAccountName);
                }
            }

            for (Map.Entry<String, Long> entry : accountMaxTimeMap.entrySet()) {
                // The long maximum is widened to double, so 95 becomes the label 95.0 and the
                // value 95.0.
                double maxSeconds = entry.getValue();
                Map<String, String> labels = new HashMap<>(16);
                labels.put("costAccount", entry.getKey());
                labels.put("costAccountName", accountNameMap.getOrDefault(entry.getKey(), entry.getKey()));
                labels.put("maxTime", String.valueOf(maxSeconds));
                labels.put("message", ResManager.loadKDString("统计近一月的差异分摊计算报告，maxTime:最大耗时", "DiffShareMetricCollector_4", "fi-cal-mservice"));
                logger.info("fi_cal_diffCalcMaxTime labels={}, value={}", labels, maxSeconds);

                BizMetricsServiceHelper.record(APP, FORM, "fi_cal_diffCalcMaxTime", now, labels, maxSeconds);
            }
        }
    }

    /**
     * 收集差异分摊执行任务状态分布
     * notExecuted=未执行, executing=执行中, failed=失败, success=成功, cancelled=已取消
     */
    private void collectDiffCalcStatusStats() {
        Date now = new Date();
        Date thirtyDaysAgo = new Date(now.getTime() - 30L * 24 * 60 * 60 * 1000);

        QFilter timeFilter = new QFilter("calcdate", ">=", thirtyDaysAgo);
        timeFilter.and("billtype", "=", "2");

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                DIFF_CALC_REPORT,
                "costaccount,costaccount.name as costAccountName,type",
                timeFilter.toArray(), null)) {

            // [notExecuted, executing, failed, success, cancelled]
            Map<String, int[]> accountStatusMap = new HashMap<>(16);
            Map<String, String> accountNameMap = new HashMap<>(16);

            while (ds.hasNext()) {
                Row row = ds.next();
                String costAccountId = String.valueOf(row.getLong("costaccount"));
                String costAccountName = row.getString("costAccountName");
                String type = row.getString("type");

                // The account's slot is created before the type is checked, so an account whose
                // rows carry only other type codes is still reported, with all five counts at 0.
                accountStatusMap.computeIfAbsent(costAccountId, k -> new int[5]);
                accountNameMap.put(costAccountId, costAccountName);
                // The type codes 1, 2, 3, 4 and 9 map to slots 0 through 4, in the order of the
                // array comment above; any other code is ignored.
                if ("1".equals(type)) {
                    accountStatusMap.get(costAccountId)[0]++;
                } else if ("2".equals(type)) {
                    accountStatusMap.get(costAccountId)[1]++;
                } else if ("3".equals(type)) {
                    accountStatusMap.get(costAccountId)[2]++;
                } else if ("4".equals(type)) {
                    accountStatusMap.get(costAccountId)[3]++;
                } else if ("9".equals(type)) {
                    accountStatusMap.get(costAccountId)[4]++;
                }
            }

            for (Map.Entry<String, int[]> entry : accountStatusMap.entrySet()) {
                int[] counts = entry.getValue();
                // The value is the sum of the five slots, so it counts only rows with a known
                // code; for example, counts {1,0,2,5,0} give 8.
                int accountTotal = counts[0] + counts[1] + counts[2] + counts[3] + counts[4];
                Map<String, String> labels = new HashMap<>(16);
                labels.put("costAccount", entry.getKey());
                labels.put("costAccountName", accountNameMap.getOrDefault(entry.getKey(), entry.getKey()));
                labels.put("notExecuted", String.valueOf(counts[0]));
                labels.put("executing", String.valueOf(counts[1]));
                labels.put("failed", String.valueOf(counts[2]));
                labels.put("success", String.valueOf(counts[3]));
                labels.put("cancelled", String.valueOf(counts[4]));
                labels.put("message", ResManager.loadKDString("统计近一月的差异分摊计算报告：notExecuted=未执行, executing=执行中, failed=失败, success=成功, cancelled=已取消", "DiffShareMetricCollector_3", "fi-cal-mservice"));
                logger.info("fi_cal_diffCalcStatusStats labels={}, value={}", labels, accountTotal);
                BizMetricsServiceHelper.record(APP, FORM, "fi_cal_diffCalcStatusStats", now, labels, accountTotal);
            }
        }
    }
}
