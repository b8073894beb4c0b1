/*
 * Stand-in for the host platform's ISaveMetaRow: a row the ORM inserts or updates, with its changed
 * columns and its own and parent primary key pairs.
 */
package kd.bos.dataentity.metadata;

import java.util.List;

public interface ISaveMetaRow {

	RowOperateType getOperate();

	List<IColumnValuePair> getDirtyValues();

	IColumnValuePair getOid();

	IColumnValuePair getParentOid();
}
