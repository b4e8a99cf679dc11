// Stands in for the platform's database access: every route runs on the stand-in's one database.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.Host;

public final class DB {

    private DB() {
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return Host.execute(sql, params) > 0;
    }

    /** Runs one statement and gives the count of rows it changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        return Host.execute(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Host.executeBatch(sql, params);
        // Always an empty array here, unlike the platform, which gives one count per parameter
        // row.
        return new int[0];
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Host.query(sql, params);
    }
}
