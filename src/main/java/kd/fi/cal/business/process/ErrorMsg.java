/*
 * Immutable error entry for one bill, holding its id, its message and an optional error type.
 */
package kd.fi.cal.business.process;

/**
 * 单据处理的错误信息
 */
public class ErrorMsg {

    /** 错误类型：单据的组织没有成本账簿（未纳入核算范围） */
    public static final String TYPE_NO_COSTACCOUNT = "5";

    private final Long id;
    private final String errorMsg;
    private final String errorType;

    /**
     * Leaves errorType null.
     */
    public ErrorMsg(Long id, String errorMsg) {
        this(id, errorMsg, null);
    }

    public ErrorMsg(Long id, String errorMsg, String errorType) {
        this.id = id;
        this.errorMsg = errorMsg;
        this.errorType = errorType;
    }

    public Long getId() {
        return id;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getErrorType() {
        return errorType;
    }
}
