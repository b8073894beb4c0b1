/*
 * Stand-in for the host platform's ShardingMetadataService: nothing is sharded, so a business
 * table has no sharding configuration to copy to its privacy table.
 */
package kd.bos.xdb.mservice;

public class ShardingMetadataService {

	private static final ShardingMetadataService INSTANCE = new ShardingMetadataService();

	public static ShardingMetadataService getInstance() {
		return INSTANCE;
	}

	public void syncPrivacyXDBConfig(String table, String privacyTable) {
	}
}
