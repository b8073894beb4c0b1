/*
 * Stand-in for the host platform's table of an ORM save (host side: built by the test as the host
 * ORM does): the table's schema and its deleted and saved rows.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

public class SaveDataTable implements ISaveDataTable {

	private final DbMetadataTable schema;

	private final ISaveMetaRow[] saveRows;

	private final IDeleteMetaRow[] deleteRows;

	public SaveDataTable(DbMetadataTable schema, ISaveMetaRow[] saveRows, IDeleteMetaRow[] deleteRows) {
		this.schema = schema;
		this.saveRows = saveRows;
		this.deleteRows = deleteRows;
	}

	@Override
	public DbMetadataTable getSchema() {
		return schema;
	}

	@Override
	public IDeleteMetaRow[] getDeleteRows() {
		return deleteRows;
	}

	@Override
	public ISaveMetaRow[] getSaveRows() {
		return saveRows;
	}
}
