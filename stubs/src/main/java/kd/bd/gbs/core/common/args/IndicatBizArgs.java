// Stands in for the platform indicator service's one pushed value: metric, period, org and value.
package kd.bd.gbs.core.common.args;

public class IndicatBizArgs {

    private final String metricNumber;
    private final String periodStr;
    private final IndicatBizOrgArgs org;
    private final String value;

    public IndicatBizArgs(String metricNumber, String periodStr, IndicatBizOrgArgs org, String value) {
        this.metricNumber = metricNumber;
        this.periodStr = periodStr;
        this.org = org;
        this.value = value;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public String getPeriodStr() {
        return periodStr;
    }

    public IndicatBizOrgArgs getOrg() {
        return org;
    }

    public String getValue() {
        return value;
    }
}
