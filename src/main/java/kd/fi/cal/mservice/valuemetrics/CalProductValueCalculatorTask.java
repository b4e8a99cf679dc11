/*
 * Scheduled task that recalculates the product value metrics listed in INDICAT_NUMBER. It asks the
 * indicator service which periods are pending for each metric, runs a calculator from
 * MetricsCalculatorFactory for each distinct metric and period, and disables the metrics' schedule
 * only after every calculation has finished without a failure or exception.
 */
package kd.fi.cal.mservice.valuemetrics;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 产品指标定时任务
 */
public class CalProductValueCalculatorTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(CalProductValueCalculatorTask.class);
    /**
     * 需要计算的指标编码
     */
    private static final String[] INDICAT_NUMBER = {"cal_reverseclosing_y", "im_dio_y","cal_reverseclosing_m", "im_dio_m","cal_periodInformation"};


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("CalProductValueCalculatorTask begin====");

        if (!isGeneralLedgerClosed()) {
            logger.info("总账未结账，跳过计算任务");
            return;
        }
        Map<String, String[]> metricPeriodMap = getIndicatPeriodRange();
        if (metricPeriodMap.isEmpty()) {
            logger.warn("未找到指标范围数据");
            return;
        }
        for (Map.Entry<String, String[]> entry : metricPeriodMap.entrySet()) {
            String metricNumber = entry.getKey();
            String[] periodArr = entry.getValue();
            // Duplicate periods in the service's array are removed. Iteration order over the set
            // is not fixed.
            Set<String> periodSet = new HashSet<>(Arrays.asList(periodArr));
            for (String period : periodSet) {
                try {
                    IProductValueMetricsCalculator calculator = MetricsCalculatorFactory.getMetricsCalculator(metricNumber, period);
                    // A false result ends the task immediately, so the remaining metrics are
                    // skipped and the schedule is not disabled.
                    if (!calculator.calculate()) {
                        logger.error("指标计算失败,指标编码{},计算期间{}", metricNumber, period);
                        return;
                    }
                } catch (Exception e) {
                    logger.error("指标计算异常,指标编码{},计算期间{}", metricNumber, period, e);
                    // The exception is logged with its metric and period and then rethrown, which
                    // also skips disableSchedule.
                    throw e;
                }
            }
        }
        // 说明计算完成
        disableSchedule();
        logger.info("SalProductValueCalculatorTask end====");

    }

    /**
     * 判断总账是否结账，当前始终返回true
     */
    private boolean isGeneralLedgerClosed() {
        return true;
    }

    /**
     * 获取需要计算的指标范围
     */
    private Map<String, String[]> getIndicatPeriodRange() {
        return IndicatBizServiceHelper.getIndicatPeriodRange(INDICAT_NUMBER);
    }

    /**
     * 禁用任务调度
     */
    private boolean disableSchedule() {
        return IndicatBizServiceHelper.disableSchedule(INDICAT_NUMBER);
    }


    @Override
    public boolean isSupportReSchedule() {
        // Returns false to tell the scheduler that this task does not support rescheduling.
        return false;
    }
}
