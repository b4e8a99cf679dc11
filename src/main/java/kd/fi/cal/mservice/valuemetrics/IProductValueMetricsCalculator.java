package kd.fi.cal.mservice.valuemetrics;

/**
 * <简述计算每个价值指标的接口>
 * 每个计算对象都应该可以调用此接口
 */
public interface IProductValueMetricsCalculator {

    /**
     * 计算接口
     *
     * @return 是否成功
     */
    boolean calculate();
}
