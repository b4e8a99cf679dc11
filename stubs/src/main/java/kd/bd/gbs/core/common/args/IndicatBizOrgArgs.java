// Stands in for the platform indicator service's org of one pushed value.
package kd.bd.gbs.core.common.args;

public class IndicatBizOrgArgs {

    private final String number;
    private final String name;
    private final boolean isAll;

    public IndicatBizOrgArgs(String number, String name, boolean isAll) {
        this.number = number;
        this.name = name;
        this.isAll = isAll;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isAll() {
        return isAll;
    }
}
