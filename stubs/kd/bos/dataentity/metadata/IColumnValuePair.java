/*
 * Stand-in for the host platform's IColumnValuePair: a column of a saved row and its value.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;

public interface IColumnValuePair {

	DbMetadataColumn getColumn();

	Object getValue();
}
