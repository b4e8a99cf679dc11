/*
 * Plain mutable holder that a caller fills through setters before passing it to
 * DataCheckTaskExecutor. The executor copies the header fields onto the result and runs the
 * entries in list order.
 */
package kd.fi.cal.business.datacheck;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次数据检查：来源（计划 id 与类型）、检查任务、显示用的组织与账簿名称、用途及其检查项
 */
public class DataCheckTask {

    private Long planId;
    private String planType;
    private Long taskId;
    /**
     * These are display names held as strings, not ids, and they are written as-is onto the
     * result.
     */
    private String calorg;
    private String costaccount;
    private String purpose;
    /**
     * A final list created with the task. Entries are only ever appended, and the getter returns
     * the live list, not a copy.
     */
    private final List<DataCheckTaskEntry> entries = new ArrayList<>();

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getCalorg() {
        return calorg;
    }

    public void setCalorg(String calorg) {
        this.calorg = calorg;
    }

    public String getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(String costaccount) {
        this.costaccount = costaccount;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public List<DataCheckTaskEntry> getEntries() {
        return entries;
    }

    public void addDataCheckTaskEntry(DataCheckTaskEntry entry) {
        entries.add(entry);
    }
}
