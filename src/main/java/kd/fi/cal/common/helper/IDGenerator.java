/*
 * Wraps DBServiceHelper.genLongIds to produce new long ids one at a time for the table given at
 * construction.
 */
package kd.fi.cal.common.helper;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * 按表生成主键
 */
public class IDGenerator {

    private final String tableName;

    public IDGenerator(String tableName) {
        this.tableName = tableName;
    }

    public long getId() {
        return DBServiceHelper.genLongIds(tableName, 1)[0];
    }
}
