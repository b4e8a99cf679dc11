/*
 * Accounting action names. getValue gives the lowercase string that callers such as
 * CalServiceHelper compare with the incoming action name.
 */
package kd.fi.cal.common.enums;

/**
 * 核算动作
 */
public enum ActionEnum {

    /** 销售核销 */
    SALE_WRITEOFF("salewriteoff"),
    /** 采购核销 */
    PUR_WRITEOFF("purwriteoff"),
    /** 审核 */
    AUDIT("audit"),
    /** 反审核 */
    UN_AUDIT("unaudit"),
    /** 提交 */
    SUBMIT("submit"),
    /** 撤销提交 */
    UN_SUBMIT("unsubmit"),
    /** 重新同步 */
    RESYNC("resync"),
    /** 重估 */
    REESTIMATE("reestimate"),
    /** 反重估 */
    UN_REESTIMATE("unreestimate"),
    /** 物料核销 */
    MATERIALWRITEOFF("materialwriteoff");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    /**
     * Callers compare with equals, so an action name in different case matches no constant.
     */
    public String getValue() {
        return value;
    }
}
