/*
 * Stand-in for the host platform's DbMetadataColumn: a table column with the Java type of its
 * values and its java.sql.Types code.
 */
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {

	private final String name;

	private final Class<?> clrType;

	private final int dbType;

	public DbMetadataColumn(String name, Class<?> clrType, int dbType) {
		this.name = name;
		this.clrType = clrType;
		this.dbType = dbType;
	}

	public String getName() {
		return name;
	}

	public Class<?> getClrType() {
		return clrType;
	}

	public int getDbType() {
		return dbType;
	}
}
