// Stands in for the platform's JSON utilities; hands the work to fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return JSON.parseObject(json, type);
    }
}
