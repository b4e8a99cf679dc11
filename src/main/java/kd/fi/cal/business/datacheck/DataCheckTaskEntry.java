/*
 * Immutable description of one check item. The executor reads it to create the plugin by class
 * name and to fill result entries.
 */
package kd.fi.cal.business.datacheck;

/**
 * 检查任务的一个检查项：检查项 id、插件类、提示与预警级别
 */
public class DataCheckTaskEntry {

    private final Long checkItemId;
    /**
     * Fully qualified class name; a new instance is made reflectively on each run through its
     * no-arg constructor.
     */
    private final String plugin;
    private final String tips;
    private final AlarmLevel level;

    public DataCheckTaskEntry(Long checkItemId, String plugin, String tips, AlarmLevel level) {
        this.checkItemId = checkItemId;
        this.plugin = plugin;
        this.tips = tips;
        this.level = level;
    }

    public Long getCheckItemId() {
        return checkItemId;
    }

    public String getPlugin() {
        return plugin;
    }

    public String getTips() {
        return tips;
    }

    public AlarmLevel getLevel() {
        return level;
    }
}
