// Stands in for the platform's ORM query engine: turns an entity, a select list, filters and an order into one SQL
// query over the entity's tables, joining entry tables and referenced entities' tables for dotted paths.
package kd.bos.host;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public final class OrmQuery {

    private final EntityMeta root;
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private final StringBuilder from = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** A resolved property path: its SQL expression and, for a field, the field. */
    private static final class Column {
        final String sql;
        final EntityMeta.Field field;

        Column(String sql, EntityMeta.Field field) {
            this.sql = sql;
            this.field = field;
        }
    }

    public OrmQuery(String entityName) {
        root = EntityMeta.get(entityName);
        from.append(root.table).append(" t0");
        aliases.put("", "t0");
    }

    /** Runs the query; each select item (path, "path as name" or "path name") gives one column. */
    public DataSet query(String select, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        List<Column> columns = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            columns.add(resolve(words[0]));
            names.add(words[words.length - 1]);
        }
        StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).sql);
        }
        String where = where(filters);
        String order = orderBy(orderBy);
        sql.append(" from ").append(from).append(where).append(order);
        if (top >= 0) {
            sql.append(" limit ").append(top);
        }
        List<Object[]> rows = Host.rows(sql.toString(), params.toArray(), null);
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                EntityMeta.Field field = columns.get(i).field;
                if (field != null && "bool".equals(field.type) && row[i] != null) {
                    row[i] = EntityMeta.isTrue(row[i]);
                }
            }
        }
        return new DataSet(names, rows);
    }

    /** The ids of the entity rows that the filters match, in the given order. */
    public List<Long> ids(QFilter[] filters, String orderBy) {
        String where = where(filters);
        String order = orderBy(orderBy);
        String sql = "select t0.fid from " + from + where + order;
        List<Long> ids = new ArrayList<>();
        for (Object[] row : Host.rows(sql, params.toArray(), null)) {
            Long id = ((Number) row[0]).longValue();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder order = new StringBuilder(" order by ");
        String[] items = orderBy.split(",");
        for (int i = 0; i < items.length; i++) {
            String[] words = items[i].trim().split("\\s+");
            order.append(i == 0 ? "" : ", ").append(resolve(words[0]).sql);
            if (words.length > 1) {
                order.append(' ').append(words[1]);
            }
        }
        return order.toString();
    }

    private String where(QFilter[] filters) {
        StringBuilder where = new StringBuilder();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                where.append(where.length() == 0 ? " where " : " and ").append(condition(filter));
            }
        }
        return where.toString();
    }

    private String condition(QFilter filter) {
        String sql = compare(filter);
        for (int i = 0; i < filter.getNests().size(); i++) {
            String joiner = filter.getNestIsAnd().get(i) ? " and " : " or ";
            sql = "(" + sql + joiner + condition(filter.getNests().get(i)) + ")";
        }
        return sql;
    }

    private String compare(QFilter filter) {
        Column column = resolve(filter.getProperty());
        String cp = filter.getCP().trim().toLowerCase();
        Object value = filter.getValue();
        if ("in".equals(cp)) {
            List<Object> values = values(value);
            if (values.isEmpty()) {
                return "1 = 0";
            }
            StringBuilder sql = new StringBuilder(column.sql).append(" in (");
            for (int i = 0; i < values.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
                params.add(value(column, values.get(i)));
            }
            return sql.append(')').toString();
        }
        if (value == null) {
            return column.sql + ("=".equals(cp) ? " is null" : " is not null");
        }
        params.add(value(column, value));
        return column.sql + ' ' + ("!=".equals(cp) ? "<>" : cp) + " ?";
    }

    private static Object value(Column column, Object value) {
        return column.field != null && "bool".equals(column.field.type) ? EntityMeta.isTrue(value) : value;
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }

    /** Resolves a property path, joining entry and referenced tables on the way. */
    private Column resolve(String path) {
        if (path.matches("-?\\d+")) {
            return new Column(path, null);
        }
        EntityMeta level = root;
        String prefix = "";
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            String alias = aliases.get(prefix);
            boolean last = i == parts.length - 1;
            if ("id".equals(part) && last) {
                return new Column(alias + "." + level.pkColumn(), null);
            }
            if ("seq".equals(part) && last && !"entity".equals(level.kind)) {
                return new Column(alias + ".fseq", null);
            }
            EntityMeta entry = level.entries.get(part);
            if (entry != null) {
                prefix = join(prefix, part, entry.table, entry.parentColumn(), alias + "." + level.pkColumn());
                level = entry;
                if (last) {
                    return new Column(aliases.get(prefix) + "." + entry.pkColumn(), null);
                }
                continue;
            }
            EntityMeta.Field field = level.fields.get(part.endsWith("_id") ? part.substring(0, part.length() - 3) : part);
            if (field == null) {
                throw new IllegalArgumentException("entity " + level.name + " has no field " + part + " (" + path + ")");
            }
            if (last) {
                return new Column(alias + "." + field.column, part.endsWith("_id") ? null : field);
            }
            EntityMeta target = EntityMeta.get(field.refEntity);
            prefix = join(prefix, part, target.table, "fid", alias + "." + field.column);
            level = target;
        }
        throw new IllegalArgumentException("bad property path " + path);
    }

    private String join(String prefix, String part, String table, String column, String on) {
        String path = prefix + part + ".";
        if (!aliases.containsKey(path)) {
            String alias = "t" + aliases.size();
            aliases.put(path, alias);
            from.append(" left join ").append(table).append(' ').append(alias)
                    .append(" on ").append(alias).append('.').append(column).append(" = ").append(on);
        }
        return path;
    }
}
