/*
 * Stand-in for the host platform's ResultSetHandler: maps a JDBC ResultSet to a value.
 */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

	T handle(ResultSet rs) throws Exception;
}
