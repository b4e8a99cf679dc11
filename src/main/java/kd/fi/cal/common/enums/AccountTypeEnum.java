/*
 * Maps each valuation method to the single-letter code stored on cost record entries. getValue
 * returns that code for comparisons and filters.
 */
package kd.fi.cal.common.enums;

/**
 * 计价方法（成本记录分录 accounttype）
 */
public enum AccountTypeEnum {

    /** 实时先进先出 */
    FIN_FOUT("B"),
    /** 实时移动加权平均 */
    MOVE_ADD_AVERAGE("C"),
    /** 标准成本 */
    STANDARDCOST("D");

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
