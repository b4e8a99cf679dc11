// Stands in for the platform's data set column list.
package kd.bos.algo;

import java.util.List;

public class RowMeta {

    private final List<String> fieldNames;

    public RowMeta(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.toArray(new String[0]);
    }
}
