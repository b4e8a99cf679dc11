/*
 * Each implementation gathers its metrics in collect and names its module through getModuleName.
 */
package kd.fi.cal.mservice.api;

/**
 * 可观测性指标采集器：采集一个模块的业务指标并上报
 */
public interface IMetricCollector {

    void collect();

    String getModuleName();
}
