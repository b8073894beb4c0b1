/*
 * Stand-in for the host platform's deleted row (host side: built by the test as the host ORM
 * does): its primary key.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDeleteMetaRow;

public class DeleteMetaRow implements IDeleteMetaRow {

	private final Object oid;

	public DeleteMetaRow(Object oid) {
		this.oid = oid;
	}

	@Override
	public Object getOid() {
		return oid;
	}
}
