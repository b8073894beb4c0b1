/*
 * Stand-in for the host platform's SyncColumnValuePair: the primary key pair of a multilingual row,
 * which also carries the row's record (with its localeId).
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

public class SyncColumnValuePair extends ColumnValuePair {

	private final DynamicObject dataEntity;

	public SyncColumnValuePair(DbMetadataColumn column, Object value, DynamicObject dataEntity) {
		super(column, value);
		this.dataEntity = dataEntity;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}
}
