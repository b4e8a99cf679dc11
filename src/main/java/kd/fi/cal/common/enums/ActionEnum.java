package kd.fi.cal.common.enums;

/**
 * 核算动作
 */
public enum ActionEnum {

    /** 销售核销 */
    SALE_WRITEOFF("salewriteoff"),
    /** 采购核销 */
    PUR_WRITEOFF("purwriteoff");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
