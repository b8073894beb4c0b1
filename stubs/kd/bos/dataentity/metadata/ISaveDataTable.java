/*
 * Stand-in for the host platform's ISaveDataTable: one table of an ORM save, with its schema and
 * its deleted and saved rows.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataTable;

public interface ISaveDataTable {

	DbMetadataTable getSchema();

	IDeleteMetaRow[] getDeleteRows();

	ISaveMetaRow[] getSaveRows();
}
