/*
 * Stand-in for the host platform's (unnamed) map between an entity type and its DB table.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntityTypeMapHelper {

	private final IDataEntityType dataEntityType;

	private final DbMetadataTable dbTable;

	public EntityTypeMapHelper(IDataEntityType dataEntityType, DbMetadataTable dbTable) {
		this.dataEntityType = dataEntityType;
		this.dbTable = dbTable;
	}

	public IDataEntityType getDataEntityType() {
		return dataEntityType;
	}

	public DbMetadataTable getDbTable() {
		return dbTable;
	}
}
