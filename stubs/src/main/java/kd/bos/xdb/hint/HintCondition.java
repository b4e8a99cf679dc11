// Stands in for the platform's plain sharding hint condition: a column, an operator and a value (see
// ShardingHintContext; the stand-in's one database is not sharded).
package kd.bos.xdb.hint;

public class HintCondition {

    public HintCondition(String column, String op, Object value) {
    }

    public HintCondition(String column, kd.bos.xdb.sharding.sql.FilterType type, Object value) {
    }
}
