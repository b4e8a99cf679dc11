// Stands in for the platform's distributed-transaction parameter: named values handed to a transaction step.
package kd.bos.kdtx.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommonParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return com.alibaba.fastjson.JSON.toJSONString(values);
    }
}
