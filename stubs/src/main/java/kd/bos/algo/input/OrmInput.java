// Stands in for the platform's ORM data set input: an entity query (see kd.bos.host.OrmQuery).
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.host.OrmQuery;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {

    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    @Override
    public DataSet read() {
        return new OrmQuery(entityName).query(selectFields, filters, null, -1);
    }
}
