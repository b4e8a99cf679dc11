// Stands in for the platform's indicator service (another app that can't be had). The period ranges it asks an app
// to compute are rows (fmetric, fperiod) of table t_gbs_indicatrange; pushed values are kept in t_gbs_indicatdata
// and disabled schedules in t_gbs_indicatschedule, for a run or a test to read.
package kd.bd.gbs.servicehelper.indicat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.Host;

public final class IndicatBizServiceHelper {

    private IndicatBizServiceHelper() {
    }

    /** The requested periods of each of the metrics that has any. */
    public static Map<String, String[]> getIndicatPeriodRange(String[] metricNumbers) {
        Map<String, List<String>> periods = new LinkedHashMap<>();
        for (String metric : metricNumbers) {
            try (DataSet rows = Host.query("select fperiod from t_gbs_indicatrange where fmetric = ? order by fperiod",
                    new Object[]{metric})) {
                for (Row row : rows) {
                    periods.computeIfAbsent(metric, key -> new ArrayList<>()).add(row.getString("fperiod"));
                }
            }
        }
        Map<String, String[]> range = new LinkedHashMap<>();
        periods.forEach((metric, list) -> range.put(metric, list.toArray(new String[0])));
        return range;
    }

    public static boolean pushIndicatData(List<IndicatBizArgs> args) {
        List<Object[]> rows = new ArrayList<>();
        for (IndicatBizArgs arg : args) {
            IndicatBizOrgArgs org = arg.getOrg();
            rows.add(new Object[]{arg.getMetricNumber(), arg.getPeriodStr(), org == null ? null : org.getNumber(),
                    org == null ? null : org.getName(), org != null && org.isAll(), arg.getValue()});
        }
        Host.executeBatch("insert into t_gbs_indicatdata (fmetric, fperiod, forgnumber, forgname, fisall, fvalue)"
                + " values (?, ?, ?, ?, ?, ?)", rows);
        return true;
    }

    public static boolean cleanIndicatPeriodRange(Map<String, String[]> metricPeriods) {
        for (Map.Entry<String, String[]> entry : metricPeriods.entrySet()) {
            for (String period : entry.getValue()) {
                Host.execute("delete from t_gbs_indicatrange where fmetric = ? and fperiod = ?", new Object[]{entry.getKey(), period});
            }
        }
        return true;
    }

    public static boolean disableSchedule(String[] metricNumbers) {
        for (String metric : metricNumbers) {
            Host.execute("merge into t_gbs_indicatschedule (fmetric, fenable) key (fmetric) values (?, '0')", new Object[]{metric});
        }
        return true;
    }
}
