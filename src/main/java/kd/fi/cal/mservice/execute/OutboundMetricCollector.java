/*
 * Collects four health metrics for cost-accounting tasks and business logs, and reports each one
 * through BizMetricsServiceHelper.record under app "fi" and form "cal_observable". collect runs
 * the four private collectors one after another. Each collector builds its own time window from
 * the current time, queries one entity with QueryServiceHelper.queryDataSet, counts rows in a
 * single pass, and records one numeric value with a map of string labels. They share only the
 * static constants and the logger, and try-with-resources closes each DataSet.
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
 * 成本核算出库各类指标采集
 *
 * 1. fi_cal_taskStatusStats      - 统计任务状态，包含成功、失败、运行中数量
 * 2. fi_cal_failReasonStats      - 统计失败日志类型，包含失败、业务失败、系统失败数量
 * 3. fi_cal_avgExecutionTime     - 统计任务平均处理时长（秒）
 * 4. fi_cal_maxExecutionTime     - 统计任务最大处理时长（秒）
 *
 * 注：所有指标通过 cal_observable 实体上报
 */
public class OutboundMetricCollector implements IMetricCollector {

	private static final Log logger = LogFactory.getLog(OutboundMetricCollector.class);

	private static final String APP = "fi";
	/**
	 * Entity that every record call in this class reports against, together with APP.
	 */
	private static final String FORM = "cal_observable";

	/**
	 * There is no catch here, so an exception from an earlier collector, such as a failed query,
	 * stops the later ones from running.
	 */
	@Override
	public void collect() {
		// 统计任务状态,成功、失败、运行中--任务状态
		this.collectTaskStatusStats();
		// 统计失败日志类型,失败、业务失败、系统失败数量--失败日志类型
		this.collectFailReasonStats();
		// 统计任务平均处理时长--平均耗时
		this.collectAvgExecutionTime();
		// 统计任务最大处理时长--最大耗时
		this.collectMaxExecutionTime();
	}

	@Override
	public String getModuleName() {
		return "outbound";
	}

	// ==================== 任务状态统计 ====================
	private void collectTaskStatusStats() {
		// The same instant anchors the 30-day window and serves as the timestamp of the recorded
		// metric.
		Date now = new Date();
		// 最近30天的时间
		Date thirtyDaysAgo = new Date(now.getTime() - 86400000L * 30);

		// 查询最近30天有效的任务
		QFilter timeFilter = new QFilter("starttime", ">=", thirtyDaysAgo);
		// Both conditions go into one filter, so only rows with tasktype "A" inside the window are
		// read.
		timeFilter.and("tasktype", "=", "A"); //出库核算任务

		// Only the status column is fetched, because this collector counts statuses and ignores
		// timings.
		try (DataSet taskDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_task",
				"status",
				timeFilter.toArray(), null)) {

			int successCount = 0;
			int failCount = 0;
			int processingCount=0;


			while (taskDs.hasNext()) {
				Row row = taskDs.next();
				String status = row.getString("status");
				// Status "A" counts as success, "D" as fail, and "B" or "C" as processing. Any
				// other value, null included, is not counted, so totalCount can be lower than the
				// number of rows read. For example, 5 rows with statuses A, A, D, B, E give a
				// total of 4.
				if ("A".equals(status)) successCount++;
				else if ("D".equals(status)) failCount++;
				else if("B".equals(status)||"C".equals(status)) processingCount++;
			}

			//总数
			int totalCount=successCount+failCount+processingCount;

			// 上报任务状态统计
			Map<String, String> labels = new HashMap<>(16);
			labels.put("success", String.valueOf(successCount));
			labels.put("fail", String.valueOf(failCount));
			labels.put("processing", String.valueOf(processingCount));
			labels.put("dataCount", String.valueOf(totalCount));
			labels.put("message",
					ResManager.loadKDString("统计最近30天的出库核算任务，success：成功，fail：失败，processing：运行中",
							"OutboundMetricCollector_0", "fi-cal-mservice"));
			logger.info("fi_cal_taskStatusStats labels={}, value={}", labels, totalCount);
			// The recorded value is the sum of the three counts, and the same sum is also sent as
			// the dataCount label.
			BizMetricsServiceHelper.record(APP, FORM, "fi_cal_taskStatusStats", now, labels, totalCount);
		}
	}

	// ==================== 失败日志类型统计 ====================
	private void collectFailReasonStats() {
		Date now = new Date();
		// 最近7天的时间
		Date sevenDaysAgo = new Date(now.getTime() - 86400000L * 7);

		// 查询最近7天的失败日志
		QFilter failFilter = new QFilter("success", "in", new String[]{"0", "3", "4"});
		// The time condition applies to exetime rather than starttime, and the window is 7 days
		// instead of 30.
		failFilter.and("exetime", ">=", sevenDaysAgo);

		try (DataSet failLogs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_businesslog",
				"success",
				failFilter.toArray(), null)) {

			int totalFail = 0, totalBusinessFail = 0, totalSystemFail = 0;

			while (failLogs.hasNext()) {
				Row row = failLogs.next();
				String success = row.getString("success");
				// The filter already limits rows to success codes "0", "3" and "4", and each code
				// goes to its own counter.
				if ("0".equals(success)) totalFail++;
				else if ("3".equals(success)) totalBusinessFail++;
				else if ("4".equals(success)) totalSystemFail++;
			}
			//总数
			int total = totalFail + totalBusinessFail + totalSystemFail;
			Map<String, String> labels = new HashMap<>(16);
			labels.put("fail", String.valueOf(totalFail));
			labels.put("bizFail", String.valueOf(totalBusinessFail));
			labels.put("sysFail", String.valueOf(totalSystemFail));
			labels.put("dataCount", String.valueOf(total));
			labels.put("message",
					ResManager.loadKDString("统计近7天的核算业务处理日志，fail：失败，bizFail：业务失败，sysFail：系统失败",
							"OutboundMetricCollector_1", "fi-cal-mservice"));
			logger.info("fi_cal_failReasonStats labels={}, value={}", labels, total);
			BizMetricsServiceHelper.record(APP, FORM, "fi_cal_failReasonStats", now, labels, total);
		}
	}

	// ==================== 任务平均处理时长 ====================
	private void collectAvgExecutionTime() {
		Date now = new Date();
		// 最近30天的时间
		Date thirtyDaysAgo = new Date(now.getTime() - 86400000L * 30);

		QFilter timeFilter = new QFilter("starttime", ">=", thirtyDaysAgo);
		timeFilter.and("status", "=", "A");
		timeFilter.and("tasktype", "=", "A");

		try (DataSet taskDs = QueryServiceHelper.queryDataSet(
				this.getClass().getName(),
				"cal_task",
				"starttime,endtime",
				timeFilter.toArray(),
				null
		)) {


			long totalSeconds = 0;
			int taskCount = 0;
			while (taskDs.hasNext()) {
				Row row = taskDs.next();
				Date startTime = row.getDate("starttime");
				Date endTime = row.getDate("endtime");
				if (startTime != null && endTime != null) {
					// Integer division drops the milliseconds, so 2,500 ms becomes 2 s. If endtime
					// is before starttime, the negative duration is still added.
					long duration = (endTime.getTime() - startTime.getTime()) / 1000;
					totalSeconds += duration;
					taskCount++;
				}
			}

			// The guard makes zero tasks report 0 instead of dividing by zero. For example, 10
			// total seconds over 4 tasks gives 2.5.
			double avgSeconds = taskCount > 0 ? (double) totalSeconds / taskCount : 0;
			Map<String, String> labels = new HashMap<>(16);
			labels.put("unit", "seconds");
			labels.put("avgSeconds", String.valueOf(avgSeconds));
			labels.put("taskCount", String.valueOf(taskCount));
			// taskCount counts only the rows that have both dates, not every row the filter
			// matched.
			labels.put("dataCount", String.valueOf(taskCount));
			labels.put("message",
					ResManager.loadKDString("统计30天的出库核算任务，fail：失败，avgSeconds：平均耗时，taskCount：总任务数",
							"OutboundMetricCollector_2", "fi-cal-mservice"));
			logger.info("fi_cal_avgExecutionTime labels={}, value={}", labels, avgSeconds);
			BizMetricsServiceHelper.record(APP, FORM, "fi_cal_avgExecutionTime", now, labels, avgSeconds);
		}
	}

	// ==================== 任务最大处理时长 ====================
	private void collectMaxExecutionTime() {
		Date now = new Date();
		// 最近30天的时间
		Date thirtyDaysAgo = new Date(now.getTime() - 86400000L * 30);

		// 查询最近30天有效的任务
		QFilter taskFilter = new QFilter("starttime", ">=", thirtyDaysAgo);
		// Unlike the average, this filter has no status condition, so failed or running tasks that
		// have both dates also count toward the maximum.
		taskFilter.and("tasktype", "=", "A");

		try (DataSet taskDs = QueryServiceHelper.queryDataSet(
				this.getClass().getName(),
				"cal_task",
				"starttime,endtime",
				taskFilter.toArray(),
				null
		)) {

			// Because the maximum starts at 0, no rows or only negative durations report 0.
			long maxSeconds = 0;
			int taskCount = 0;

			while (taskDs.hasNext()) {
				Row row = taskDs.next();
				Date startTime = row.getDate("starttime");
				Date endTime = row.getDate("endtime");
				if (startTime != null && endTime != null) {
					long duration = (endTime.getTime() - startTime.getTime()) / 1000;
					if (duration > maxSeconds) {
						maxSeconds = duration;
					}
					taskCount++;
				}
			}

			Map<String, String> labels = new HashMap<>(16);
			labels.put("unit", "seconds");
			labels.put("maxSeconds", String.valueOf(maxSeconds));
			labels.put("taskCount", String.valueOf(taskCount));
			labels.put("dataCount", String.valueOf(taskCount));
			labels.put("message",
					ResManager.loadKDString("统计近30天出库核算任务最大耗时，maxSeconds：最大耗时，taskCount：总任务数",
							"OutboundMetricCollector_3", "fi-cal-mservice"));
			logger.info("fi_cal_maxExecutionTime labels={}, value={}", labels, maxSeconds);
			BizMetricsServiceHelper.record(APP, FORM, "fi_cal_maxExecutionTime", now, labels, maxSeconds);
		}
	}
}
