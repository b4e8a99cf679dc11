/*
 * Carries one settle-account result for the cost cockpit: the cost account id, name and number,
 * the success flag and its text, and the settle type and its text. It is a plain mutable bean
 * whose getters return what the setters stored, with every field null until set.
 */
package kd.fi.cal.common.model;

/**
 * 成本驾驶舱：一个成本账簿最近一次的结账结果
 */
public class CalCockPitSettleAccountResult {

    private Long costaccountId;
    private String costaccountName;
    private String costaccountNumber;
    /**
     * Boxed, so a result that was never recorded reads as null rather than false.
     */
    private Boolean success;
    /**
     * Text form of success, set separately from the flag.
     */
    private String successStr;
    private String settletype;
    /**
     * Text form of settletype, set on its own and not derived from it.
     */
    private String settletypeStr;

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public String getCostaccountName() {
        return costaccountName;
    }

    public void setCostaccountName(String costaccountName) {
        this.costaccountName = costaccountName;
    }

    public String getCostaccountNumber() {
        return costaccountNumber;
    }

    public void setCostaccountNumber(String costaccountNumber) {
        this.costaccountNumber = costaccountNumber;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getSuccessStr() {
        return successStr;
    }

    public void setSuccessStr(String successStr) {
        this.successStr = successStr;
    }

    public String getSettletype() {
        return settletype;
    }

    public void setSettletype(String settletype) {
        this.settletype = settletype;
    }

    public String getSettletypeStr() {
        return settletypeStr;
    }

    public void setSettletypeStr(String settletypeStr) {
        this.settletypeStr = settletypeStr;
    }
}
