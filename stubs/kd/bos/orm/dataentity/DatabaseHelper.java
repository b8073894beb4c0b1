/*
 * Stand-in for the host platform's (unnamed) DB metadata of a data manager: all its tables.
 */
package kd.bos.orm.dataentity;

import kd.bos.dataentity.metadata.database.DbMetadataTableCollection;

public class DatabaseHelper {

	private final DbMetadataTableCollection tables;

	public DatabaseHelper(DbMetadataTableCollection tables) {
		this.tables = tables;
	}

	public DbMetadataTableCollection getTables() {
		return tables;
	}
}
