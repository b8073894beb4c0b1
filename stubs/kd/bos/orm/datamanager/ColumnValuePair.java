/*
 * Stand-in for the host platform's column/value pair of a saved row (host side: the test builds
 * saved rows with it, as the host ORM does).
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

public class ColumnValuePair implements IColumnValuePair {

	private final DbMetadataColumn column;

	private final Object value;

	public ColumnValuePair(DbMetadataColumn column, Object value) {
		this.column = column;
		this.value = value;
	}

	@Override
	public DbMetadataColumn getColumn() {
		return column;
	}

	@Override
	public Object getValue() {
		return value;
	}
}
