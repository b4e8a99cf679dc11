// Stands in for the platform's data set: rows held in memory, read once; each operation reads the rows not yet
// read and gives a new data set (copy leaves them unread). Expressions: see kd.bos.host.Expr. Grouping: see
// GroupbyDataSet; cache: see CachedDataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.EntityMeta;
import kd.bos.host.Expr;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<String> columns;
    private final List<Object[]> rows;
    private int next;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return new RowMeta(columns);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return hasNext() ? new Row(columns, rows.get(next++)) : null;
    }

    /** The rows not yet read of this data set, followed by those of the other (same columns). */
    public DataSet union(DataSet other) {
        return union(new DataSet[]{other});
    }

    /** The rows not yet read of this data set, followed by those of the others in turn (same columns). */
    public DataSet union(DataSet[] others) {
        List<Object[]> all = drain();
        for (DataSet other : others) {
            all.addAll(other.drain());
        }
        return new DataSet(columns, all);
    }

    /** One data set per filter expression, in order, of the rows it holds for; with includeOthers a last one of
     *  the rows no filter holds for. */
    public DataSet[] splitByFilter(String[] filters, boolean includeOthers) {
        List<Object[]> rest = drain();
        List<Object[]> others = new ArrayList<>(rest);
        DataSet[] sets = new DataSet[filters.length + (includeOthers ? 1 : 0)];
        for (int i = 0; i < filters.length; i++) {
            Function<Object[], Object> test = Expr.compile(filters[i], columns);
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : rest) {
                if (EntityMeta.isTrue(test.apply(row))) {
                    result.add(row);
                    others.remove(row);
                }
            }
            sets[i] = new DataSet(columns, result);
        }
        if (includeOthers) {
            sets[filters.length] = new DataSet(columns, others);
        }
        return sets;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(columns, drain(), fields == null ? new String[0] : fields);
    }

    public CachedDataSet cache(CacheHint hint) {
        return CachedDataSet.put(columns, drain(), hint);
    }

    /** The first count rows not yet read. */
    public DataSet top(int count) {
        List<Object[]> rest = drain();
        return new DataSet(columns, rest.subList(0, Math.min(count, rest.size())));
    }

    @Override
    public void close() {
    }

    /** The rows not yet read, as a data set of its own; this one keeps them. */
    public DataSet copy() {
        return new DataSet(columns, new ArrayList<>(rows.subList(next, rows.size())));
    }

    /** Reads the rest of the rows. */
    List<Object[]> drain() {
        List<Object[]> rest = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return rest;
    }

    List<String> columns() {
        return columns;
    }

    /** A comma list of expressions, each named by "as name", else by its own text. */
    public DataSet select(String fields) {
        List<String> names = new ArrayList<>();
        List<Function<Object[], Object>> terms = new ArrayList<>();
        for (String item : splitTopLevel(fields)) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+(?=[^\\s]+$)");
            names.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
            terms.add(Expr.compile(parts[0], columns));
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : drain()) {
            Object[] values = new Object[terms.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = terms.get(i).apply(row);
            }
            result.add(values);
        }
        return new DataSet(names, result);
    }

    /** The rows for which the expression holds. */
    public DataSet filter(String expression) {
        Function<Object[], Object> test = Expr.compile(expression, columns);
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : drain()) {
            if (EntityMeta.isTrue(test.apply(row))) {
                result.add(row);
            }
        }
        return new DataSet(columns, result);
    }

    public DataSet where(String expression) {
        return filter(expression);
    }

    /** Sorted by the fields, each "name [asc|desc]"; null sorts first. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] words = field.trim().split("\\s+");
            int index = Expr.indexOf(columns, words[0]);
            if (index < 0) {
                throw new IllegalArgumentException("no field " + words[0] + " in " + columns);
            }
            Comparator<Object[]> byField = (a, b) -> Expr.compare(a[index], b[index]);
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        List<Object[]> result = drain();
        result.sort(order);
        return new DataSet(columns, result);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    private static List<String> splitTopLevel(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(text.substring(start, i));
                start = i + 1;
            }
        }
        items.add(text.substring(start));
        return items;
    }
}
