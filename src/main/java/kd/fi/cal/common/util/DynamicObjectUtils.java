/*
 * Flattens bills into plain maps. dycsToMaps gives each bill a map of the listed header fields it
 * actually has, then adds one row list per entry key, and each row is built with the same key set,
 * so a row keeps only listed keys present on it.
 */
package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据包工具
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * 单据转成键值对：保留列出的字段（单据头及分录行上有的），分录按分录标识转成行的键值对列表
     */
    public static List<Map<String, Object>> dycsToMaps(DynamicObject[] dycs, Set<String> headFieldKeys, String[] entryKeys) {
        List<Map<String, Object>> maps = new ArrayList<>(dycs.length);
        for (DynamicObject dyc : dycs) {
            Map<String, Object> map = toMap(dyc, headFieldKeys);
            for (String entryKey : entryKeys) {
                List<Map<String, Object>> rows = new ArrayList<>(16);
                for (DynamicObject row : dyc.getDynamicObjectCollection(entryKey)) {
                    rows.add(toMap(row, headFieldKeys));
                }
                // The row list is put after the header fields, so an entry key that is also in
                // headFieldKeys ends up holding the rows.
                map.put(entryKey, rows);
            }
            maps.add(map);
        }
        return maps;
    }

    private static Map<String, Object> toMap(DynamicObject dyc, Set<String> fieldKeys) {
        Map<String, Object> map = new LinkedHashMap<>(fieldKeys.size());
        for (String key : fieldKeys) {
            if (dyc.containsProperty(key)) {
                Object value = dyc.get(key);
                // Reference fields are reduced to their primary key value; a property the object
                // lacks is left out of the map, not stored as null.
                map.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return map;
    }
}
