/*
 * A single-level enum; the check executor copies its value onto every failing result entry.
 */
package kd.fi.cal.business.datacheck;

/**
 * 检查项的预警级别：未通过的结果分录以其状态值记录
 */
public enum AlarmLevel {

    WARNING("B");

    private final String value;

    AlarmLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
