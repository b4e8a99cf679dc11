// Stands in for the platform's business data service: whole data entities (see kd.bos.host.OrmStore). A load
// reads every field of the entity, whatever the select list names; the cache variants read the database too.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.OrmStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return OrmStore.newObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return OrmStore.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return OrmStore.load(type.getName(), Arrays.asList(pkArray)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        List<DynamicObject> found = OrmStore.load(entityName, Arrays.asList(pk));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> found = OrmStore.load(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : OrmStore.load(entityName, filters, null)) {
            objects.put(object.getPkValue(), object);
        }
        return objects;
    }
}
