/*
 * Writes info-level log lines through the given logger, and only when info logging is enabled.
 */
package kd.fi.cal.common.helper;

import kd.bos.logging.Log;

/**
 * 核算日志输出
 */
public class WriteLogHelper {

    private WriteLogHelper() {
    }

    /**
     * 输出信息日志，args 依次填入 msg 中的 {}
     */
    public static void writeInfoLog(Log logger, String msg, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(msg, args);
        }
    }
}
