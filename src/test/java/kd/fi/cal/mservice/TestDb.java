/*
 * Shared plumbing that lets the service tests state their data and expectations as plain text.
 * Tables are emptied and refilled from SQL scripts, and query or cached results are flattened to
 * comma-joined strings that tests compare as lists. A second thread can hold a distributed lock
 * while the test runs its action.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;

/**
 * Test plumbing shared by the tests: fresh rows for a test, the rows of a query as strings, arguments, a held lock.
 */
public final class TestDb {

    /**
     * Every delete, script and query here goes through this one route.
     */
    private static final DBRoute CAL = DBRoute.of("cal");

    private TestDb() {
    }

    /** Empties the tables, then runs the SQL data files under src/test/resources in turn. */
    public static void reset(String[] tables, String... scripts) {
        for (String table : tables) {
            // Deleting before loading keeps rows left by an earlier test from clashing with the
            // script's inserts.
            DB.execute(CAL, "delete from " + table);
        }
        for (String script : scripts) {
            // Scripts run in the order given, so a later script can rely on rows inserted by an
            // earlier one.
            DB.execute(CAL, "runscript from 'classpath:/" + script + "'");
        }
    }

    /** The rows of the query, each as its values joined by ',' (decimals without trailing zeros). */
    public static List<String> rows(String sql) {
        // try-with-resources closes the data set once its rows have been read into the list.
        try (DataSet dataSet = DB.queryDataSet("test", CAL, sql, null)) {
            return lines(dataSet);
        }
    }

    /** The rows of a cached data set, each as the values of the fields joined by ',', sorted. */
    public static List<String> cachedRows(String cacheId, String... fields) {
        List<String> rows = lines(Algo.getCacheDataSet(cacheId).toDataSet(), fields);
        // Sorting makes the result independent of the order in which the cache hands back rows.
        Collections.sort(rows);
        return rows;
    }

    /** Each row as the values of the fields (all, when none are named) joined by ','. */
    private static List<String> lines(DataSet dataSet, String... fields) {
        // With no field names, every column in the row meta is taken by position.
        int count = fields.length > 0 ? fields.length : dataSet.getRowMeta().getFieldNames().length;
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < count; i++) {
                Object value = fields.length > 0 ? row.get(fields[i]) : row.get(i);
                // Decimals drop trailing zeros and print without an exponent, so 35.60 becomes
                // "35.6" and 10.000 becomes "10"; nulls print as "null", as in "122,0,1,null".
                text.append(i == 0 ? "" : ",").append(value instanceof BigDecimal
                        ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** A changeable set of the ids. */
    public static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** A changeable map of the keys and values, in turn. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> map(Object... keysAndValues) {
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // An odd number of arguments throws ArrayIndexOutOfBoundsException on the last key,
            // and the casts are unchecked, so a wrong type surfaces only when the value is read.
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    /** Runs the action while another thread holds the lock of the key. */
    public static void whileLocked(String key, Runnable action) throws InterruptedException {
        // The locked latch lets the caller wait until the holder thread owns the lock, and the
        // done latch tells the holder when to let go.
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            try (DLock lock = DLock.create(key, "test")) {
                lock.lock();
                locked.countDown();
                // The holder keeps the lock until done is counted down, and closing the DLock in
                // try-with-resources then releases it.
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        holder.start();
        // Waiting here ensures the action starts only after the holder has taken the lock.
        locked.await();
        try {
            action.run();
        } finally {
            // done is released in finally so the holder ends even when the action throws, and join
            // waits until it has let go of the lock before returning.
            done.countDown();
            holder.join();
        }
    }
}
