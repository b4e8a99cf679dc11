package kd.fi.cal.business.process;

/**
 * 单据处理的错误信息
 */
public class ErrorMsg {

    private final Long id;
    private final String errorMsg;

    public ErrorMsg(Long id, String errorMsg) {
        this.id = id;
        this.errorMsg = errorMsg;
    }

    public Long getId() {
        return id;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
