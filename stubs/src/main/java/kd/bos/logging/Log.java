// Stands in for the platform's logging API.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    boolean isInfoEnabled();

    void warn(String msg);

    void warn(Throwable e);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable e);

    void error(Throwable e);

    void error(String format, Object... args);
}
