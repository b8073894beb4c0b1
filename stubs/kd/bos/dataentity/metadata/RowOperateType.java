/*
 * Stand-in for the host platform's RowOperateType: what the ORM does with a saved row.
 */
package kd.bos.dataentity.metadata;

public enum RowOperateType {
	Insert, Update
}
