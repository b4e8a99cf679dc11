// Stands in for the platform's data set: rows held in memory, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<String> columns;
    private final Iterator<Object[]> rows;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.rows = rows.iterator();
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
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.hasNext() ? new Row(columns, rows.next()) : null;
    }

    /** The rows not yet read of this data set, followed by those of the other (same columns). */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>();
        rows.forEachRemaining(all::add);
        other.rows.forEachRemaining(all::add);
        return new DataSet(columns, all);
    }

    @Override
    public void close() {
    }
}
