/*
 * Holds the five parts of a cost domain and joins them into one underscore-separated key string.
 * The setters fill the parts, and getCostDomainDimsionKey reads all of them.
 */
package kd.fi.cal.common.helper;

/**
 * 成本域维度键：成本账簿_物料_核算范围_核算维度值_分摊依据值
 */
public class CostDomainKeyHelper {

    private long costaccount;

    private long material;

    private long calrange;

    private String calDimensionValue;

    private String divideBasisValue;

    public void setCostaccount(long costaccount) {
        this.costaccount = costaccount;
    }

    public void setMaterial(long material) {
        this.material = material;
    }

    public void setCalrange(long calrange) {
        this.calrange = calrange;
    }

    public void setCalDimensionValue(String calDimensionValue) {
        this.calDimensionValue = calDimensionValue;
    }

    public void setDivideBasisValue(String divideBasisValue) {
        this.divideBasisValue = divideBasisValue;
    }

    public String getCostDomainDimsionKey() {
        // Null dimension and basis values become empty strings, so account 1, material 2 and range
        // 3 with no values yield "1_2_3__"; unset long fields print as 0.
        return costaccount + "_" + material + "_" + calrange + "_" + (calDimensionValue == null ? "" : calDimensionValue)
                + "_" + (divideBasisValue == null ? "" : divideBasisValue);
    }
}
