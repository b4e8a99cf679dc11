/*
 * Each cost price source pairs its stored code with a flag saying whether the cost counts as
 * designated.
 */
package kd.fi.cal.common.enums;

/**
 * 成本价来源（成本记录分录 costpricesource）及是否指定成本（designatedcost）
 */
public enum CostPriceSourceTypeEnum {

    /** 接口指定成本 */
    COST_PAY_ABLE_SPECIFICATION("6", true);

    private final String value;

    private final boolean designated;

    CostPriceSourceTypeEnum(String value, boolean designated) {
        this.value = value;
        this.designated = designated;
    }

    public String getValue() {
        return value;
    }

    public boolean getDesignated() {
        return designated;
    }

    /**
     * 成本价来源为空时取默认值
     */
    public static String getCostPriceSourceValue(String costPriceSource, String defaultValue) {
        // Null, empty or whitespace-only input returns the default. Any other input is returned
        // untrimmed, e.g. " 6" stays " 6".
        return costPriceSource == null || costPriceSource.trim().isEmpty() ? defaultValue : costPriceSource;
    }
}
