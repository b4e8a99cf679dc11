// Stands in for the platform's sharding hint: it limits the shards a query on a sharded table reads. The stand-in
// has one unsharded database, so a hint is only held while it is set and changes no query.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {

    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

    private final String table;
    private final ShardingHintCondition[] conditions;
    private HintCondition[] hintConditions;

    private ShardingHintContext(String table, ShardingHintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    public static ShardingHintContext create(String table, ShardingHintCondition[] conditions) {
        return new ShardingHintContext(table, conditions);
    }

    /** Creates the hint from plain conditions and puts it in force at once. */
    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        ShardingHintContext context = new ShardingHintContext(table, new ShardingHintCondition[0]);
        context.hintConditions = conditions;
        context.set();
        return context;
    }

    /** Puts this hint in force for the current thread until it is closed. */
    public void set() {
        CURRENT.set(this);
    }

    @Override
    public void close() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }

    /** One condition on the sharding column of the table. */
    public static class ShardingHintCondition {

        private final String column;
        private final FilterType filterType;
        private final Object value;

        public ShardingHintCondition(String column, FilterType filterType, Object value) {
            this.column = column;
            this.filterType = filterType;
            this.value = value;
        }
    }
}
