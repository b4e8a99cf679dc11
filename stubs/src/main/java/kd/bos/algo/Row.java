// Stands in for the platform's data set row: values by column name, converted on read.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.host.EntityMeta;

public class Row {

    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(String column) {
        int index = columns.indexOf(column);
        if (index < 0) {
            index = columns.indexOf(column.toLowerCase());
        }
        if (index < 0) {
            throw new IllegalArgumentException("no column " + column + " in " + columns);
        }
        return values[index];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Integer getInteger(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public BigDecimal getBigDecimal(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public Boolean getBoolean(String column) {
        Object value = get(column);
        return value == null ? null : EntityMeta.isTrue(value);
    }

    public Date getDate(String column) {
        return (Date) get(column);
    }
}
