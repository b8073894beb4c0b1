/*
 * Stand-in for the host platform's ShardingHinter: nothing is sharded, so every value lies in the
 * one shard, index 0.
 */
package kd.bos.orm.dataentity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;

public class ShardingHinter {

	public static Map<Object, Long> queryShardingIndex(DBRoute route, String table, List<Object> shardingValues) {
		Map<Object, Long> indexes = new HashMap<>();
		for (Object value : shardingValues) {
			indexes.put(value, 0L);
		}
		return indexes;
	}
}
