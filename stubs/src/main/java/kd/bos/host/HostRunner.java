// Stands in for the platform host's part in running one job by hand: starts the stand-in, runs the SQL data
// files, calls one service method through the app's service registry (or a named class's method, for a task,
// consumer, upgrade hook or transaction step), prints the result as JSON (and, when it is the id of a cached data
// set or a collection of such ids, those data sets' rows) and then the rows of the shown tables.
//   HostRunner [--data FILE.sql]... (--service NAME | --class CLASS) METHOD [JSON_ARG]... [--show TABLE...]
// Each JSON argument becomes the method's parameter of the same place; a RequestContext or MessageAcker parameter
// is supplied. A transaction step's (EventualConsistencyService.execute) JSON parameter is handed in as a CommonParam;
// data entities (DynamicObject[]) are given as {"entity": NAME, "ids": [ID...]} and loaded.
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class HostRunner {

    private static final String SERVICE_FACTORY = "kd.fi.cal.mservice.ServiceFactory";

    private HostRunner() {
    }

    public static void main(String[] argv) throws Exception {
        List<String> dataFiles = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        List<String> words = new ArrayList<>();
        String service = null;
        String className = null;
        for (int i = 0; i < argv.length; i++) {
            if ("--data".equals(argv[i])) {
                dataFiles.add(argv[++i]);
            } else if ("--service".equals(argv[i])) {
                service = argv[++i];
            } else if ("--class".equals(argv[i])) {
                className = argv[++i];
            } else if ("--show".equals(argv[i])) {
                while (i + 1 < argv.length && !argv[i + 1].startsWith("--")) {
                    shown.add(argv[++i]);
                }
            } else {
                words.add(argv[i]);
            }
        }
        if (words.isEmpty() || (service == null) == (className == null)) {
            System.err.println("usage: HostRunner [--data FILE.sql]... (--service NAME | --class CLASS) METHOD"
                    + " [JSON_ARG]... [--show TABLE...]");
            System.exit(2);
        }
        Host.start();
        for (String file : dataFiles) {
            Host.runScript(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        }
        Object target = service != null
                ? Class.forName(SERVICE_FACTORY).getMethod("getService", String.class).invoke(null, service)
                : Class.forName(className).getDeclaredConstructor().newInstance();
        List<String> jsonArgs = words.subList(1, words.size());
        Method method = findMethod(target.getClass(), words.get(0), jsonArgs.size());
        Object[] args = arguments(method, jsonArgs);
        if (target instanceof EventualConsistencyService && args.length > 0 && args[0] instanceof Map) {
            args[0] = commonParam((Map<?, ?>) args[0]);
        }
        try {
            Object result = service != null
                    ? DispatchServiceHelper.invokeBizService("fi", "cal", service, method.getName(), args)
                    : method.invoke(target, args);
            System.out.println("result: " + toJson(result));
            for (Object cacheId : result instanceof Collection ? (Collection<?>) result : Collections.singleton(result)) {
                CachedDataSet cached = cacheId instanceof String ? Algo.getCacheDataSet((String) cacheId) : null;
                if (cached == null) {
                    continue;
                }
                System.out.println("cached data set " + cacheId + ":");
                DataSet rows = cached.toDataSet();
                String[] fields = rows.getRowMeta().getFieldNames();
                for (Row row : rows) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (String field : fields) {
                        map.put(field, row.get(field));
                    }
                    System.out.println("  " + toJson(map));
                }
            }
        } catch (InvocationTargetException e) {
            System.out.println("error: " + e.getCause());
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
        }
        for (String table : shown) {
            System.out.println("table " + table + ":");
            List<String> labels = new ArrayList<>();
            for (Object[] row : Host.rows("select * from " + table, null, labels)) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < row.length; i++) {
                    map.put(labels.get(i), row[i]);
                }
                System.out.println("  " + toJson(map));
            }
        }
    }

    /** The method of that name that takes this many JSON arguments besides the parameters the host supplies. */
    private static Method findMethod(Class<?> type, String name, int jsonArgCount) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            int supplied = 0;
            for (Class<?> parameter : method.getParameterTypes()) {
                supplied += parameter == RequestContext.class || parameter == MessageAcker.class ? 1 : 0;
            }
            if (method.getName().equals(name) && method.getParameterCount() - supplied == jsonArgCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " taking " + jsonArgCount + " arguments");
    }

    private static Object[] arguments(Method method, List<String> jsonArgs) {
        Type[] types = method.getGenericParameterTypes();
        Object[] args = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            args[i] = types[i] == RequestContext.class ? RequestContext.get() : types[i] == MessageAcker.class
                    ? MQFactory.get().acker() : types[i] == DynamicObject[].class ? load(jsonArgs.get(next++))
                    : JSON.parseObject(jsonArgs.get(next++), types[i]);
        }
        return args;
    }

    /**
     * A transaction step's parameter as the host hands it over: a CommonParam of the JSON object's values, with
     * whole numbers (values and map keys) as Long, the way the platform's transport gives the caller's ids back.
     */
    private static CommonParam commonParam(Map<?, ?> json) {
        CommonParam param = new CommonParam();
        for (Map.Entry<?, ?> entry : json.entrySet()) {
            param.put(String.valueOf(entry.getKey()), longs(entry.getValue()));
        }
        return param;
    }

    private static Object longs(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object key = entry.getKey();
                map.put(key instanceof String && ((String) key).matches("-?\\d+") ? (Object) Long.valueOf((String) key) : key,
                        longs(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(longs(item));
            }
            return list;
        }
        return value instanceof Integer ? (Object) ((Integer) value).longValue() : value;
    }

    /** Data entities given as {"entity": NAME, "ids": [ID...]}, loaded as the platform hands them to the app. */
    private static DynamicObject[] load(String json) {
        JSONObject given = JSON.parseObject(json);
        return BusinessDataServiceHelper.load(given.getJSONArray("ids").toArray(),
                MetadataServiceHelper.getDataEntityType(given.getString("entity")));
    }

    private static String toJson(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect);
    }
}
