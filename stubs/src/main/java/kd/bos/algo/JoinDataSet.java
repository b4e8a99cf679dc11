// Stands in for the platform's data set join: rows of the left set matched to the right set on the key pairs
// (null keys match each other); a left join keeps unmatched left rows with nulls on the right. on() and select()
// change this join and return it.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.host.Expr;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** Selects fields of either side by name; a name of the left side is taken from the left. */
    public JoinDataSet select(String[] fields) {
        List<String> lf = new ArrayList<>();
        List<String> rf = new ArrayList<>();
        for (String field : fields) {
            (Expr.indexOf(left.columns(), field.trim()) >= 0 ? lf : rf).add(field);
        }
        return select(lf.toArray(new String[0]), rf.toArray(new String[0]));
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<String> leftColumns = left.columns();
        List<String> rightColumns = right.columns();
        String[] lf = leftFields == null ? leftColumns.toArray(new String[0]) : leftFields;
        String[] rf = rightFields == null ? rightColumns.toArray(new String[0]) : rightFields;
        int[] lIdx = indexes(leftColumns, lf);
        int[] rIdx = indexes(rightColumns, rf);
        int[] lKeys = new int[keys.size()];
        int[] rKeys = new int[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            lKeys[i] = indexes(leftColumns, new String[]{keys.get(i)[0]})[0];
            rKeys[i] = indexes(rightColumns, new String[]{keys.get(i)[1]})[0];
        }
        List<Object[]> rightRows = right.drain();
        List<Object[]> result = new ArrayList<>();
        for (Object[] l : left.drain()) {
            boolean matched = false;
            for (Object[] r : rightRows) {
                boolean same = true;
                for (int k = 0; k < lKeys.length && same; k++) {
                    same = Expr.compare(l[lKeys[k]], r[rKeys[k]]) == 0;
                }
                if (same) {
                    matched = true;
                    result.add(row(l, lIdx, r, rIdx));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                result.add(row(l, lIdx, null, rIdx));
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(lf));
        names.addAll(Arrays.asList(rf));
        return new DataSet(names, result);
    }

    private static Object[] row(Object[] l, int[] lIdx, Object[] r, int[] rIdx) {
        Object[] values = new Object[lIdx.length + rIdx.length];
        for (int i = 0; i < lIdx.length; i++) {
            values[i] = l[lIdx[i]];
        }
        for (int i = 0; r != null && i < rIdx.length; i++) {
            values[lIdx.length + i] = r[rIdx[i]];
        }
        return values;
    }

    private static int[] indexes(List<String> columns, String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = Expr.indexOf(columns, fields[i].trim());
            if (idx[i] < 0) {
                throw new IllegalArgumentException("no field " + fields[i] + " in " + columns);
            }
        }
        return idx;
    }
}
