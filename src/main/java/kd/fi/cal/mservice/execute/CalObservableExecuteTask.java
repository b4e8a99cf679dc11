/*
 * Scheduled task that gathers cost-calculation metrics. execute builds a fresh collector list and
 * calls collect on each in list order, so one run feeds every collector once.
 */
package kd.fi.cal.mservice.execute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.cal.mservice.api.IMetricCollector;

/**
 * 成本计算可观测性执行任务
 * 定时收集成本计算相关业务指标
 *
 */
public class CalObservableExecuteTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CalObservableExecuteTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        List<IMetricCollector> collectors = initCollector();
        // Each collector runs in its own try block, so a failure is logged with that collector's
        // module name and the remaining collectors still run.
        for (IMetricCollector collector : collectors) {
            try {
                collector.collect();
            } catch (Exception e) {
                logger.error(String.format(ResManager.loadKDString("采集器[%1$s]执行失败", "CalObservableExecuteTask_0", "fi-cal-mservice"), collector.getModuleName()), e);
            }
        }
    }

    private List<IMetricCollector> initCollector() {
        // New instances are built on every run, and the order they are added is the order they run
        // in.
        List<IMetricCollector> collectors = new ArrayList<>(16);
        collectors.add(new OutboundMetricCollector());
        collectors.add(new DiffShareMetricCollector());
        collectors.add(new FeeShareMetricCollector());
        return collectors;
    }
}
