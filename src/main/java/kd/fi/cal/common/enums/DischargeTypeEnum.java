/*
 * Estimate reversal method with its stored code, which getValue returns.
 */
package kd.fi.cal.common.enums;

/**
 * 暂估冲回方式（成本记录 dischargetype）
 */
public enum DischargeTypeEnum {

    /** 单到冲回 */
    BILLCOMECLEAR("A");

    private final String value;

    DischargeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
