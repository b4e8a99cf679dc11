// Stands in for the platform's sharding hint: it limits the shards a query on a sharded table reads. The stand-in
// has one unsharded database, so a hint changes no query.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext create(String table, ShardingHintCondition[] conditions) {
        return new ShardingHintContext();
    }

    /** Creates the hint from plain conditions and puts it in force at once. */
    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    /** Puts this hint in force for the current thread until it is closed. */
    public void set() {
    }

    @Override
    public void close() {
    }

    /** One condition on the sharding column of the table. */
    public static class ShardingHintCondition {

        public ShardingHintCondition(String column, FilterType filterType, Object value) {
        }
    }
}
