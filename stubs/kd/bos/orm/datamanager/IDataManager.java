/*
 * Stand-in for the host platform's IDataManager: the ORM data manager of an entity type.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.database.EntityTypeMapHelper;

public interface IDataManager {

	EntityTypeMapHelper getDataEntityTypeMap();
}
