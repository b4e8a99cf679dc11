/*
 * Carries one close-account result row for the cost cockpit: the calculation org and the owner,
 * each with id, name and number, the operation time, the success flag with its display text, and
 * the close type with its display text. It is a plain mutable bean with no logic or checks. Each
 * getter returns what its setter stored, and each field is null until set.
 */
package kd.fi.cal.common.model;

import java.util.Date;

/**
 * 成本驾驶舱：一个核算组织与货主的关账结果
 */
public class CalCockPitCloseAccountResult {

    private Long calorgId;
    private String calorgName;
    private String calorgNumber;
    private Long ownerId;
    private String ownerName;
    private String owneNumber;
    /**
     * The setter stores the Date reference, so a caller that later changes that Date object also
     * changes this result.
     */
    private Date operationtime;
    /**
     * Boxed Boolean, so null, meaning not yet set, stays distinct from false.
     */
    private Boolean success;
    /**
     * Text form of success, set separately; nothing here keeps it in step with the flag.
     */
    private String successStr;
    private String closetype;
    /**
     * Text form of closetype, set on its own and not derived from it.
     */
    private String closetypeStr;

    public Long getCalorgId() {
        return calorgId;
    }

    public void setCalorgId(Long calorgId) {
        this.calorgId = calorgId;
    }

    public String getCalorgName() {
        return calorgName;
    }

    public void setCalorgName(String calorgName) {
        this.calorgName = calorgName;
    }

    public String getCalorgNumber() {
        return calorgNumber;
    }

    public void setCalorgNumber(String calorgNumber) {
        this.calorgNumber = calorgNumber;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwneNumber() {
        return owneNumber;
    }

    public void setOwneNumber(String owneNumber) {
        this.owneNumber = owneNumber;
    }

    public Date getOperationtime() {
        return operationtime;
    }

    public void setOperationtime(Date operationtime) {
        this.operationtime = operationtime;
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

    public String getClosetype() {
        return closetype;
    }

    public void setClosetype(String closetype) {
        this.closetype = closetype;
    }

    public String getClosetypeStr() {
        return closetypeStr;
    }

    public void setClosetypeStr(String closetypeStr) {
        this.closetypeStr = closetypeStr;
    }
}
