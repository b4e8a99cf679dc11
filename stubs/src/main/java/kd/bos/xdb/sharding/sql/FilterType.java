// Stands in for the platform's sharding filter types.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, ge, le, in_range
}
