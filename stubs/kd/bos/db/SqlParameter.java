/*
 * Stand-in for the host platform's SqlParameter of the db layer: the same bind value with its
 * java.sql.Types code as the entity layer's, bound by the DB stand-in with that type.
 */
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {

	public SqlParameter(String name, int sqlType, Object value) {
		super(name, sqlType, value);
	}
}
