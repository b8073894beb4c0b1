/*
 * Stand-in for the host platform's DataManagerImplement: the data manager of an entity type, with
 * the type's own table and all tables below it (built by DataManagerUtils).
 */
package kd.bos.orm.dataentity;

import kd.bos.dataentity.metadata.database.EntityTypeMapHelper;
import kd.bos.orm.datamanager.IDataManager;

public class DataManagerImplement implements IDataManager {

	private final EntityTypeMapHelper dataEntityTypeMap;

	private final DatabaseHelper database;

	public DataManagerImplement(EntityTypeMapHelper dataEntityTypeMap, DatabaseHelper database) {
		this.dataEntityTypeMap = dataEntityTypeMap;
		this.database = database;
	}

	@Override
	public EntityTypeMapHelper getDataEntityTypeMap() {
		return dataEntityTypeMap;
	}

	public DatabaseHelper getDatabase() {
		return database;
	}
}
