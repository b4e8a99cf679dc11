// Stands in for the platform's save service (see kd.bos.host.OrmStore).
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.OrmStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        OrmStore.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        return save(Arrays.copyOf(dataEntities, dataEntities.length, DynamicObject[].class));
    }
}
