/*
 * Collects fee-share execution metrics from the log entity over the last 7 days and records them
 * under the fixed app and form names. collect runs two steps in order. The first splits log rows
 * into successes and failures and records the success rate. The second counts rows by share mode
 * and records the total. Both steps use the same wftype filter, and each records exactly one point
 * per run, even when no rows match.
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
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.mservice.api.IMetricCollector;

/**
 * 费用分摊相关指标采集器
 */
public class FeeShareMetricCollector implements IMetricCollector {

    private static final Log logger = LogFactory.getLog(FeeShareMetricCollector.class);
    private static final String APP = "fi";
    private static final String FORM = "cal_observable";

    private static final String ENTITY_NAME = "msmod_wf_nlog";

    @Override
    public void collect() {
        collectBatchExecStats();
        collectShareTypeDistribution();
    }

    @Override
    public String getModuleName() {
        // Module name shown in the task's failure log.
        return "feeshare";
    }

    /**
     * 分摊日志分析-批次状态统计
     */
    private void collectBatchExecStats() {
        Date now = new Date();
        // 7 × 86,400,000 ms; the 7L keeps the product in long arithmetic.
        Date sevenDaysAgo = new Date(now.getTime() - 7L * 24 * 60 * 60 * 1000);

        QFilter timeFilter = new QFilter("createdate", ">=", sevenDaysAgo);
        // Only log rows whose wftype is one of the two CommonConstant values count, and both steps
        // must keep this filter the same so that they describe the same rows.
        timeFilter.and("wftype", "in", new Long[]{CommonConstant.HXLB_ACTUALFEE_SHARE, CommonConstant.HXLB_ESTFEE_SHARE});

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                ENTITY_NAME,
                "errortype",
                timeFilter.toArray(), null)) {

            int successCount = 0;
            int failCount = 0;

            while (ds.hasNext()) {
                Row row = ds.next();
                String errortype = row.getString("errortype");
                // Only errortype "N" counts as success; null, empty or any other code counts as a
                // failure, so every row lands in one of the two counters.
                if ("N".equals(errortype)) {
                    successCount++;
                } else {
                    failCount++;
                }
            }

            int totalCount = successCount + failCount;
            // Percentage: for example, 45 successes out of 50 rows give 90.0, and with no rows the
            // rate is 0 instead of a division by zero.
            double successRate = totalCount > 0 ? (double) successCount / totalCount * 100 : 0;

            Map<String, String> labels = new HashMap<>(16);
            labels.put("total", String.valueOf(totalCount));
            labels.put("success", String.valueOf(successCount));
            labels.put("fail", String.valueOf(failCount));
            // Formatted to two decimals, so 2 of 3 rows show 66.67, while the recorded value keeps
            // full precision.
            labels.put("successRate", String.format("%.2f", successRate));
            labels.put("dataCount", String.valueOf(totalCount));
            labels.put("message", ResManager.loadKDString("统计近7天的分摊执行日志，total：总任务数，success：成功，fail：失败，successRate：成功比例", "FeeShareMetricCollector_0", "fi-cal-mservice"));

            logger.info("fi_cal_feeShareBatchStats labels={}, value={}", labels, successRate);

            // Recorded even when totalCount is 0, so an empty week still yields a point with value
            // 0.
            BizMetricsServiceHelper.record(APP, FORM, "fi_cal_feeShareBatchStats", now, labels, successRate);
        }
    }

    /**
     * 分摊日志分析-分摊方式分布统计
     */
    private void collectShareTypeDistribution() {
        Date now = new Date();
        Date sevenDaysAgo = new Date(now.getTime() - 7L * 24 * 60 * 60 * 1000);

        QFilter timeFilter = new QFilter("createdate", ">=", sevenDaysAgo);
        timeFilter.and("wftype","in", new Long[]{CommonConstant.HXLB_ACTUALFEE_SHARE, CommonConstant.HXLB_ESTFEE_SHARE});

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                ENTITY_NAME,
                "wfmode",
                timeFilter.toArray(),
                null)) {

            int flowCount = 0;
            int manualCount = 0;
            int autoManualCount = 0;

            while (ds.hasNext()) {
                Row row = ds.next();
                String wfmode = row.getString("wfmode");
                // wfmode F, M and A each have a counter; other values, including null, are
                // skipped.
                if ("F".equals(wfmode)) {
                    flowCount++;
                } else if ("M".equals(wfmode)) {
                    manualCount++;
                } else if ("A".equals(wfmode)) {
                    autoManualCount++;
                }
            }

            // total counts only the three known modes, so it can be lower than the number of rows
            // read; for example, 10 rows with 2 unknown modes give 8.
            int total = flowCount + manualCount + autoManualCount;
            Map<String, String> labels = new HashMap<>(16);
            labels.put("flow", String.valueOf(flowCount));
            labels.put("manual", String.valueOf(manualCount));
            labels.put("autoManual", String.valueOf(autoManualCount));
            labels.put("dataCount", String.valueOf(total));
            labels.put("message", ResManager.loadKDString("统计近7天的分摊执行日志，流程分摊：流程核销，manual：手工分摊，autoManual：手工自动分摊", "FeeShareMetricCollector_1", "fi-cal-mservice"));
            logger.info("fi_cal_feeShareTypeDistribution labels={}, value={}", labels, total);

            BizMetricsServiceHelper.record(APP, FORM, "fi_cal_feeShareTypeDistribution", now, labels, total);
        }
    }
}
