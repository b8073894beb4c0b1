/*
 * Stand-in for the host platform's saved row (host side: built by the test as the host ORM does):
 * its operation, changed columns, and own and parent primary key pairs.
 */
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;

public class SaveMetaRow implements ISaveMetaRow {

	private final RowOperateType operate;

	private final IColumnValuePair oid;

	private final IColumnValuePair parentOid;

	private final List<IColumnValuePair> dirtyValues;

	public SaveMetaRow(RowOperateType operate, IColumnValuePair oid, IColumnValuePair parentOid,
			List<IColumnValuePair> dirtyValues) {
		this.operate = operate;
		this.oid = oid;
		this.parentOid = parentOid;
		this.dirtyValues = dirtyValues;
	}

	@Override
	public RowOperateType getOperate() {
		return operate;
	}

	@Override
	public List<IColumnValuePair> getDirtyValues() {
		return dirtyValues;
	}

	@Override
	public IColumnValuePair getOid() {
		return oid;
	}

	@Override
	public IColumnValuePair getParentOid() {
		return parentOid;
	}
}
