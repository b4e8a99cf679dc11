// Stands in for the platform's application parameter service. A value is JSON (1000, true, "lot,project",
// {"id":1}); it is read from a row of table t_bas_appparam (fappid, fviewtype, forgid, fkey, fvalue) for the app,
// view type and org, else from a row with org 0, else from the defaults that the apps ship in resource
// appparam.properties (key <appId>.<key>).
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Host;

public final class SystemParamServiceHelper {

    private static final Properties DEFAULTS = Host.settings("appparam.properties");

    private SystemParamServiceHelper() {
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        String sql = "select fvalue from t_bas_appparam where fappid = ? and coalesce(fviewtype, '') = ? and fkey = ?"
                + " and forgid in (?, 0) order by forgid desc";
        String viewType = param.getViewType() == null ? "" : param.getViewType();
        long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
        String value = null;
        try (DataSet rows = DB.queryDataSet(SystemParamServiceHelper.class.getName(), DBRoute.of("sys"), sql,
                new Object[]{param.getAppId(), viewType, key, orgId})) {
            if (rows.hasNext()) {
                value = rows.next().getString("fvalue");
            }
        }
        if (value == null) {
            value = DEFAULTS.getProperty(param.getAppId() + "." + key);
        }
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim().startsWith("{") ? toMap(JSON.parseObject(value, LinkedHashMap.class, Feature.OrderedField))
                : JSON.parse(value);
    }

    /** The map with its nested objects as LinkedHashMaps too, as the platform gives them. */
    private static LinkedHashMap<String, Object> toMap(java.util.Map<?, ?> map) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (java.util.Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            result.put(String.valueOf(entry.getKey()), value instanceof java.util.Map ? toMap((java.util.Map<?, ?>) value) : value);
        }
        return result;
    }
}
