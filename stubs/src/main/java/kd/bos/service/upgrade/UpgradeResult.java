// Stands in for the platform's result of one upgrade hook.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private String el;
    private boolean success;
    private String errorInfo;

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
