/*
 * Sends a timing metric to the platform metrics service under domain fi and metric name cost,
 * stamped with the current time.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;

/**
 * 核算业务指标：交给平台的业务指标服务记录
 */
public class CalBizMetricsHelper {

    private CalBizMetricsHelper() {
    }

    /**
     * 记录一次业务耗时指标
     * @param form 业务（表单）标识
     * @param labels 指标标签
     * @param value 耗时（秒）
     */
    public static void record(String form, Map<String, String> labels, long value) {
        BizMetricsServiceHelper.record("fi", form, "cost", new Date(), labels, value);
    }
}
