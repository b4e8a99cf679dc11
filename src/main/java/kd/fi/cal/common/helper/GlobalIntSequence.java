/*
 * Hands out increasing integers per key, persisted in t_cal_intsequence. nextVal takes a
 * distributed lock named after the key and opens a new transaction. It then reads the stored value
 * and either inserts 1 for a new key or writes back the value plus one.
 */
package kd.fi.cal.common.helper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;

/**
 * 整数全局序列：每个键一个递增序列（无键时为默认序列），保存在数据库表 t_cal_intsequence 中
 */
public class GlobalIntSequence {

    private static final DBRoute ROUTE = DBRoute.of("cal");
    /** 无键序列的键：调用方的键不会是空串 */
    private static final String DEFAULT_KEY = "";

    private GlobalIntSequence() {
    }

    public static int nextVal() {
        return nextVal(DEFAULT_KEY);
    }

    public static int nextVal(String cacheKey) {
        try (DLock lock = DLock.create("cal_intsequence_" + cacheKey, "GlobalIntSequence");
             TXHandle tx = TX.requiresNew()) {
            // The lock serializes callers for the same key, so two callers cannot read the same
            // value; different keys do not block each other.
            lock.lock();
            Integer current = null;
            try (DataSet dataSet = DB.queryDataSet(GlobalIntSequence.class.getName(), ROUTE,
                    "select fvalue from t_cal_intsequence where fkey = ?", new Object[]{cacheKey})) {
                if (dataSet.hasNext()) {
                    current = dataSet.next().getInteger("fvalue");
                }
            }
            // The first call for a key returns 1, and later calls return 2, 3 and so on.
            if (current == null) {
                DB.execute(ROUTE, "insert into t_cal_intsequence (fkey, fvalue) values (?, ?)", new Object[]{cacheKey, 1});
                return 1;
            }
            DB.execute(ROUTE, "update t_cal_intsequence set fvalue = ? where fkey = ?", new Object[]{current + 1, cacheKey});
            return current + 1;
        }
    }
}
