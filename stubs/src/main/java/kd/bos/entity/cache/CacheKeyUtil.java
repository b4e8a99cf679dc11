// Stands in for the platform's cache key helper: the current data center (account) id.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public final class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
