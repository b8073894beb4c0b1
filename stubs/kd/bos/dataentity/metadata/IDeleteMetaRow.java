/*
 * Stand-in for the host platform's IDeleteMetaRow: a row the ORM deletes, by primary key.
 */
package kd.bos.dataentity.metadata;

public interface IDeleteMetaRow {

	Object getOid();
}
