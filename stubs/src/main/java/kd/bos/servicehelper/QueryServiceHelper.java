// Stands in for the platform's ORM query service: flat rows named by the select list (see kd.bos.host.OrmQuery).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys, int top) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        try (DataSet dataSet = queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters,
                orderBys, top)) {
            String[] columns = dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet) {
                DynamicObject object = rows.addNew();
                for (String column : columns) {
                    object.set(column, row.get(column));
                }
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !new OrmQuery(entityName).ids(filters, null).isEmpty();
    }
}
