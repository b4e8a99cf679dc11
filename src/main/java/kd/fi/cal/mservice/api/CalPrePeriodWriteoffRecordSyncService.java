/*
 * One call with no arguments that dispatches the task and returns a string.
 */
package kd.fi.cal.mservice.api;

/**
 * 派发历史核销记录同步生成任务
 */
public interface CalPrePeriodWriteoffRecordSyncService {

    String dispatch();
}
