/*
 * One call with no arguments that dispatches the task and returns a string.
 */
package kd.fi.cal.mservice.api;

/**
 * 派发启用期间前一期间的历史库存单据同步任务
 */
public interface CalPrePeriodImBillSyncService {

    String dispatch();
}
