/*
 * Resolves calculation database parameters. getString looks the key up in t_cal_dbparam on the
 * "cal" route. When no row exists, it falls back to the bundled properties defaults and then to
 * the caller's default. The integer, boolean and per-organization readers all parse that string
 * result, so each call runs one query. Only the defaults, loaded once at class initialization, are
 * held in memory.
 */
package kd.fi.cal.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 核算数据库参数：先取表 t_cal_dbparam 中的值，没有时取 cal-dbparam.properties 中的默认值
 */
public class CalDbParamServiceHelper {

    private static final String DEFAULTS_FILE = "cal-dbparam.properties";
    private static final Properties DEFAULTS = new Properties();

    static {
        // The defaults are read once, when the class is first initialized; an IOException here
        // surfaces as UncheckedIOException and fails class initialization.
        try (InputStream in = CalDbParamServiceHelper.class.getClassLoader().getResourceAsStream(DEFAULTS_FILE)) {
            DEFAULTS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CalDbParamServiceHelper() {
    }

    public static String getString(String key, String defaultValue) {
        try (DataSet dataSet = DB.queryDataSet(CalDbParamServiceHelper.class.getName(), DBRoute.of("cal"),
                "select fvalue from t_cal_dbparam where fkey = ?", new Object[]{key})) {
            // Only the first matching row is read, and a row that exists always wins over the
            // properties defaults.
            if (dataSet.hasNext()) {
                return dataSet.next().getString("fvalue");
            }
        }
        return DEFAULTS.getProperty(key, defaultValue);
    }

    public static Integer getInteger(String key) {
        String value = getString(key, null);
        // A blank or missing value yields null rather than zero; a non-numeric value throws
        // NumberFormatException.
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }

    public static boolean getBoolean(String key) {
        // Any value other than "true", ignoring case, gives false, and so does a missing key.
        return Boolean.parseBoolean(getString(key, "false").trim());
    }

    /**
     * 按组织配置的参数值，参数格式 组织id:值,组织id:值；键为组织 id
     */
    public static Map<String, String> getKeyOrgValueMap(String key) {
        Map<String, String> orgValues = new HashMap<>(16);
        String value = getString(key, null);
        if (value != null) {
            for (String orgValue : value.split(",")) {
                String[] parts = orgValue.split(":");
                // Items without exactly one colon are skipped, so "1001:A,bad,1002:B" gives
                // {1001=A, 1002=B}; a repeated organization id keeps its last value.
                if (parts.length == 2) {
                    orgValues.put(parts[0].trim(), parts[1].trim());
                }
            }
        }
        return orgValues;
    }
}
