// Stands in for the platform's management-accounting thread pools (the pool a task runs in).
package kd.bos.ext.macc.thread;

public enum MaccTaskType {
    CAL_OLDBAL_CAL,
    CAL_DATACHECK,
    CAL_BAL_RECAL_HANDLE
}
