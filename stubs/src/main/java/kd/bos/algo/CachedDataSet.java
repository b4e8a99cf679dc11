// Stands in for the platform's cached data set: rows kept in an in-process map under a new cache id until the
// hint's timeout; Algo.getCacheDataSet finds them again.
package kd.bos.algo;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CachedDataSet {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId;
    private final List<String> columns;
    private final List<Object[]> rows;
    private final long expires;

    private CachedDataSet(String cacheId, List<String> columns, List<Object[]> rows, long expires) {
        this.cacheId = cacheId;
        this.columns = columns;
        this.rows = rows;
        this.expires = expires;
    }

    static CachedDataSet put(List<String> columns, List<Object[]> rows, CacheHint hint) {
        CachedDataSet cached = new CachedDataSet(UUID.randomUUID().toString(), columns, rows,
                System.currentTimeMillis() + hint.getTimeoutMillis());
        CACHE.put(cached.cacheId, cached);
        return cached;
    }

    static CachedDataSet get(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached != null && cached.expires < System.currentTimeMillis()) {
            CACHE.remove(cacheId);
            return null;
        }
        return cached;
    }

    public String getCacheId() {
        return cacheId;
    }

    /** All the rows as a data set of that calculation scope. */
    public DataSet toDataSet(Algo algo, boolean closeWithAlgo) {
        return toDataSet();
    }

    public DataSet toDataSet() {
        return new DataSet(columns, new java.util.ArrayList<>(rows));
    }
}
