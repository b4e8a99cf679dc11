// Stands in for the platform's data set cache settings.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {

    private long timeoutMillis = TimeUnit.HOURS.toMillis(1);

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
