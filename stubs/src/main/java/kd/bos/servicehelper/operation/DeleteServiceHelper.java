// Stands in for the platform's delete service (see kd.bos.host.OrmStore).
package kd.bos.servicehelper.operation;

import kd.bos.host.OrmStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return OrmStore.delete(entityName, filters);
    }
}
