// Stands in for the platform's logging API: hands each line to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void info(String format, Object... args) {
                log(Level.INFO, format, args);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            @Override
            public void warn(String msg) {
                logger.warning(msg);
            }

            @Override
            public void warn(Throwable e) {
                logger.log(Level.WARNING, String.valueOf(e), e);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e), e);
            }

            @Override
            public void warn(String format, Object... args) {
                log(Level.WARNING, format, args);
            }

            @Override
            public void error(String msg) {
                logger.severe(msg);
            }

            @Override
            public void error(String msg, Throwable e) {
                logger.log(Level.SEVERE, msg, e);
            }

            @Override
            public void error(String format, Object... args) {
                log(Level.SEVERE, format, args);
            }

            private void log(Level level, String format, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = format.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    text.append(format, from, at).append(arg);
                    from = at + 2;
                }
                Object last = args.length == 0 ? null : args[args.length - 1];
                logger.log(level, text.append(format.substring(from)).toString(),
                        last instanceof Throwable ? (Throwable) last : null);
            }
        };
    }
}
