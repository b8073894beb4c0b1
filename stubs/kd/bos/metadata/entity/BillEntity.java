/*
 * Stand-in for the host platform's BillEntity: design metadata of a bill's root entity.
 */
package kd.bos.metadata.entity;

public class BillEntity extends Entity<Object, Object> {

	public BillEntity(String tableName, int pkType) {
		super(tableName, pkType);
	}
}
