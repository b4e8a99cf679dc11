// Stands in for the platform's plain sharding hint condition: a column, an operator and a value (see
// ShardingHintContext; the stand-in's one database is not sharded).
package kd.bos.xdb.hint;

public class HintCondition {

    private final String column;
    private final String op;
    private final Object value;

    public HintCondition(String column, String op, Object value) {
        this.column = column;
        this.op = op;
        this.value = value;
    }

    public HintCondition(String column, kd.bos.xdb.sharding.sql.FilterType type, Object value) {
        this(column, type.name(), value);
    }
}
