/*
 * Stand-in for the host platform's SqlParameter of the db layer: a bind value with its
 * java.sql.Types code, bound by the DB stand-in with that type.
 */
package kd.bos.db;

public class SqlParameter {

	private final String name;
	private final int sqlType;
	private final Object value;

	public SqlParameter(String name, int sqlType, Object value) {
		this.name = name;
		this.sqlType = sqlType;
		this.value = value;
	}

	int getSqlType() {
		return sqlType;
	}

	public Object getValue() {
		return value;
	}
}
