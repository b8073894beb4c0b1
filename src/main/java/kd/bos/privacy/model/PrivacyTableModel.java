/*
 * A business table that gets a privacy table: its name and its primary key type (0 for a string
 * key, otherwise a long key).
 */
package kd.bos.privacy.model;

public class PrivacyTableModel {

	private String tableName;

	private int pkType;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getPkType() {
		return pkType;
	}

	public void setPkType(int pkType) {
		this.pkType = pkType;
	}
}
