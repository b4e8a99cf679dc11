/*
 * One difference type for cost adjustment bills. getValue returns its stored letter code.
 */
package kd.fi.cal.common.enums;

/**
 * 成本调整单差异类型
 */
public enum CostAdjustBillDiffTypeEnum {

    /** 实际成本调整 */
    ACT_COST("B");

    private final String value;

    CostAdjustBillDiffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
