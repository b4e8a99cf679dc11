/*
 * Declares a single dispatch call that takes no arguments and returns a string.
 */
package kd.fi.cal.mservice.api;

/**
 * 派发迁移历史数据前清空余额表的任务
 */
public interface CalEASBalTruncateService {

    String dispatch();
}
