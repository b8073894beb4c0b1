/*
 * Stand-in for the host platform's DBRoute: names a database route. Every route reaches the same
 * in-memory H2 database.
 */
package kd.bos.db;

import java.util.Objects;

public class DBRoute {

	public static final DBRoute basedata = new DBRoute("basedata");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DBRoute && Objects.equals(routeKey, ((DBRoute) o).routeKey);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(routeKey);
	}
}
