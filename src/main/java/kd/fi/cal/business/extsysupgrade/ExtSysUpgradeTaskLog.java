/*
 * Wraps an upgrade task's work and writes its progress to t_cal_extsysupgrade_log. Every state
 * change inserts a new row keyed by the string form of the task key.
 */
package kd.fi.cal.business.extsysupgrade;

import java.util.Date;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 外部系统（EAS）升级任务的进度：按任务标识 taskKey 记下开始（B）、成功（A）或失败（D）及说明
 */
public class ExtSysUpgradeTaskLog {

    public static final String STATUS_SUCCESS = "A";
    public static final String STATUS_RUNNING = "B";
    public static final String STATUS_FAIL = "D";

    private ExtSysUpgradeTaskLog() {
    }

    /**
     * 执行任务的工作并记下进度；工作返回完成说明，失败时记下原因后抛出原异常
     */
    public static void run(Object taskKey, String task, Supplier<String> work) {
        // The running row is written before the work starts, so a task that never returns still
        // leaves a B row behind.
        record(taskKey, task, STATUS_RUNNING, ResManager.loadKDString("任务开始", "ExtSysUpgradeTaskLog_0", "fi-cal-business"));
        String message;
        try {
            message = work.get();
        } catch (RuntimeException e) {
            // Only RuntimeException is recorded. A null message is stored as the text null, and
            // the exception is rethrown unchanged.
            record(taskKey, task, STATUS_FAIL, String.valueOf(e.getMessage()));
            throw e;
        }
        record(taskKey, task, STATUS_SUCCESS, message);
    }

    private static void record(Object taskKey, String task, String status, String message) {
        DB.execute(DBRoute.of("cal"), "insert into t_cal_extsysupgrade_log (ftaskkey, ftask, fstatus, fmessage, ftime) values (?,?,?,?,?)",
                new Object[]{String.valueOf(taskKey), task, status, message, new Date()});
    }
}
