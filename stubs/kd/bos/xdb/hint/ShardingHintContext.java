/*
 * Stand-in for the host platform's ShardingHintContext: sets sharding hints for a table on the
 * current thread until closed, when the previous hint comes back. Nothing is sharded, so no
 * statement reads them.
 */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

	private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

	private final String table;

	private final HintCondition[] conditions;

	private final ShardingHintContext previous;

	private ShardingHintContext(String table, HintCondition[] conditions, ShardingHintContext previous) {
		this.table = table;
		this.conditions = conditions;
		this.previous = previous;
	}

	public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
		ShardingHintContext ctx = new ShardingHintContext(table, conditions, CURRENT.get());
		CURRENT.set(ctx);
		return ctx;
	}

	@Override
	public void close() {
		if (previous == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(previous);
		}
	}
}
