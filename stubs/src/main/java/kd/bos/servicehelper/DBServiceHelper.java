// Stands in for the platform's id service: ids from the stand-in's one sequence (see kd.bos.host.OrmStore).
package kd.bos.servicehelper;

import kd.bos.host.OrmStore;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = OrmStore.newId();
        }
        return ids;
    }
}
