/*
 * Runs a native SQL query on the given database route and returns a DataSet, passing the
 * parameters straight to the platform query call.
 */
package kd.fi.cal.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 原生 SQL 查询
 */
public class DBUtil {

    private DBUtil() {
    }

    /** 按路由执行查询，SQL 中的 ? 依次取 params */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }
}
