// Stands in for the platform's query filter: a property path, an operator and a value, joined with others by
// and/or; and/or change this filter in place and return it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A filter written as "left op right", e.g. "1 = 1"; a numeric right side is a number. */
    public static QFilter of(String expression) {
        String[] words = expression.trim().split("\\s+", 3);
        Object value = words[2].matches("-?\\d+") ? (Object) Long.valueOf(words[2]) : words[2];
        return new QFilter(words[0], words[1], value);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The filter as JSON text: property, cp, value and the joined filters with their and/or. */
    public String toSerializedString() {
        return com.alibaba.fastjson.JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value);
        List<Map<String, Object>> joined = new ArrayList<>();
        for (int i = 0; i < nests.size(); i++) {
            Map<String, Object> nest = nests.get(i).toMap();
            nest.put("and", nestIsAnd.get(i));
            joined.add(nest);
        }
        map.put("nests", joined);
        return map;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one, in order. */
    public List<QFilter> getNests() {
        return nests;
    }

    /** Whether the nest at the same index is joined by and (else by or). */
    public List<Boolean> getNestIsAnd() {
        return nestIsAnd;
    }

    /** The filter as a data set expression, e.g. "costaccount = 11 AND storageorgunit = 21". */
    @Override
    public String toString() {
        String text = property + " " + cp + " " + literal(value);
        if ("in".equalsIgnoreCase(cp.trim())) {
            StringBuilder items = new StringBuilder();
            Iterable<?> values = value instanceof Iterable ? (Iterable<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            for (Object item : values) {
                items.append(items.length() == 0 ? "" : ", ").append(literal(item));
            }
            text = property + " in (" + items + ")";
        } else if (value == null) {
            text = property + ("=".equals(cp.trim()) ? " is null" : " is not null");
        }
        for (int i = 0; i < nests.size(); i++) {
            String nest = nests.get(i).toString();
            if (i > 0 && !nestIsAnd.get(i).equals(nestIsAnd.get(i - 1))) {
                text = "(" + text + ")";
            }
            text = text + (nestIsAnd.get(i) ? " AND " : " OR ")
                    + (nests.get(i).nests.isEmpty() ? nest : "(" + nest + ")");
        }
        return text;
    }

    private static String literal(Object value) {
        if (value instanceof Number || value instanceof Boolean || value == null) {
            return String.valueOf(value);
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
