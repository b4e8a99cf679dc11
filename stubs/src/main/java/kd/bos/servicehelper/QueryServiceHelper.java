// Stands in for the platform's ORM query service: flat rows named by the select list (see kd.bos.host.OrmQuery).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.host.OrmQuery;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        return new OrmQuery(entityName).query(selectFields, filters, orderBys, top);
    }
}
