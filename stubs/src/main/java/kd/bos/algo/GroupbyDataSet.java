// Stands in for the platform's grouping of a data set: one row per distinct key (nulls make a key of their own),
// the key fields first, then each aggregate in the order it was asked for.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Expr;

public class GroupbyDataSet {

    private final List<String> columns;
    private final List<Object[]> rows;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(List<String> columns, List<Object[]> rows, String[] keys) {
        this.columns = columns;
        this.rows = rows;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[]{"sum", field, alias});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[]{"max", field, field});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            Row source = new Row(columns, row);
            List<Object> key = new ArrayList<>();
            for (String field : keys) {
                Object value = source.get(field);
                key.add(value instanceof Number ? decimal(value).stripTrailingZeros() : value);
            }
            Object[] group = groups.get(key);
            if (group == null) {
                group = new Object[keys.length + aggregates.size()];
                for (int i = 0; i < keys.length; i++) {
                    group[i] = source.get(keys[i]);
                }
                groups.put(key, group);
            }
            for (int i = 0; i < aggregates.size(); i++) {
                String[] aggregate = aggregates.get(i);
                int at = keys.length + i;
                Object value = source.get(aggregate[1]);
                if ("sum".equals(aggregate[0])) {
                    BigDecimal number = value == null ? null : decimal(value);
                    if (number != null) {
                        group[at] = group[at] == null ? number : ((BigDecimal) group[at]).add(number);
                    }
                } else if (value != null && (group[at] == null || Expr.compare(value, group[at]) > 0)) {
                    group[at] = value;
                }
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(keys));
        for (String[] aggregate : aggregates) {
            names.add(aggregate[2]);
        }
        return new DataSet(names, new ArrayList<>(groups.values()));
    }

    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
