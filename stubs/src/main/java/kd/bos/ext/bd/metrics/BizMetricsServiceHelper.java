// Stands in for the platform's business metrics service: the metrics server can't be had, so each metric sent is
// recorded as a row of table t_bos_bizmetrics, for a run or a test to read.
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;

public final class BizMetricsServiceHelper {

    private BizMetricsServiceHelper() {
    }

    public static void record(String appId, String formId, String metric, Date time, Map<String, String> labels,
                              double value) {
        Host.execute("insert into t_bos_bizmetrics (fappid, fformid, fmetric, ftime, flabels, fvalue)"
                + " values (?, ?, ?, ?, ?, ?)", new Object[]{appId, formId, metric, time,
                JSON.toJSONString(labels == null ? null : new TreeMap<>(labels)), value});
    }
}
