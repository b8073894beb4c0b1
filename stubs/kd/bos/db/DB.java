/*
 * Stand-in for the host platform's DB: runs SQL through JDBC on one in-memory H2 database shared
 * by every route. When the database is first opened it creates the host's catalog views
 * (KSQL_USERTABLES, KSQL_USERCOLUMNS, KSQL_INDEXES) and its own system parameter tables, and runs
 * the module's schema file (privacy_schema.sql on the classpath). It translates the two statement
 * forms H2 lacks: "IF NOT EXISTS (<select>) <statement>" and "EXEC P_ALTERPK 'PK','TABLE','COLUMNS','1'".
 * Calls use the connection of the thread's open transaction (see TX), else a short-lived
 * autocommit connection. queryDataSet reads all rows into memory.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.db.tx.TX;

public class DB {

	private static final String URL = "jdbc:h2:mem:privacy;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
	private static final String SCHEMA_FILE = "privacy_schema.sql";
	private static final String[] SETUP = {
		"CREATE VIEW IF NOT EXISTS ksql_usertables AS SELECT CAST(table_name AS VARCHAR_IGNORECASE) AS ksql_tabname"
			+ " FROM information_schema.tables WHERE table_schema = 'public' AND table_type = 'BASE TABLE'",
		"CREATE VIEW IF NOT EXISTS ksql_usercolumns AS SELECT CAST(table_name AS VARCHAR_IGNORECASE) AS ksql_col_tabname,"
			+ " CAST(column_name AS VARCHAR_IGNORECASE) AS ksql_col_name FROM information_schema.columns WHERE table_schema = 'public'",
		"CREATE VIEW IF NOT EXISTS ksql_indexes AS SELECT CAST(index_name AS VARCHAR_IGNORECASE) AS ksql_indname"
			+ " FROM information_schema.indexes WHERE table_schema = 'public'",
		"CREATE TABLE IF NOT EXISTS t_bas_sysparaconsole (fid BIGINT NOT NULL PRIMARY KEY, fformid VARCHAR(100))",
		"CREATE TABLE IF NOT EXISTS t_bas_sysparameter (fid BIGINT NOT NULL PRIMARY KEY, fparamid BIGINT, fdata NCLOB)"
	};
	private static final Pattern IF_NOT_EXISTS = Pattern.compile("\\s*IF\\s+NOT\\s+EXISTS\\s*\\(", Pattern.CASE_INSENSITIVE);
	private static final Pattern ALTER_PK = Pattern.compile(
		"\\s*EXEC\\s+P_ALTERPK\\s+'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'[^']*'\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
	private static volatile boolean initialized;

	private interface Work<T> {
		T run(Connection c) throws Exception;
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, DB::readRows);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSql(), sql.getParams(), handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return work(sql, c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					return handler.handle(rs);
				}
			}
		});
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static boolean execute(DBRoute route, SqlBuilder sql) {
		return execute(route, sql.getSql(), sql.getParams());
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		return work(sql, c -> run(c, sql, params));
	}

	public static int update(DBRoute route, SqlBuilder sql) {
		return work(sql.getSql(), c -> {
			try (PreparedStatement ps = c.prepareStatement(sql.getSql())) {
				bind(ps, sql.getParams());
				return ps.executeUpdate();
			}
		});
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		return work(sql, c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				for (Object[] params : paramsList) {
					bind(ps, params);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	public static boolean exitsTable(DBRoute route, String table) {
		return query(route, "SELECT 1 FROM ksql_usertables WHERE ksql_tabname = ?", new Object[] { table }, ResultSet::next);
	}

	public static List<String> getColumnNames(DBRoute route, String table) {
		return query(route, "SELECT column_name FROM information_schema.columns WHERE table_schema = 'public'"
				+ " AND LOWER(table_name) = LOWER(?) ORDER BY ordinal_position", new Object[] { table }, rs -> {
			List<String> names = new ArrayList<>();
			while (rs.next()) {
				names.add(rs.getString(1));
			}
			return names;
		});
	}

	public static boolean columnIsNullable(DBRoute route, String table, String column) {
		return query(route, "SELECT is_nullable FROM information_schema.columns WHERE table_schema = 'public'"
				+ " AND LOWER(table_name) = LOWER(?) AND LOWER(column_name) = LOWER(?)", new Object[] { table, column },
				rs -> !rs.next() || "YES".equals(rs.getString(1)));
	}

	public static boolean isSharded(String table) {
		return false;
	}

	public static String genStringId(String table) {
		return String.valueOf(IDS.incrementAndGet());
	}

	/** Used by TX: a new connection to the database, set up on first use. */
	public static Connection openConnection() {
		try {
			Connection c = DriverManager.getConnection(URL);
			if (!initialized) {
				setUp(c);
			}
			return c;
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot open " + URL + ": " + e.getMessage(), e);
		}
	}

	private static synchronized void setUp(Connection c) throws SQLException {
		if (initialized) {
			return;
		}
		for (String sql : SETUP) {
			run(c, sql, null);
		}
		try (InputStream in = DB.class.getClassLoader().getResourceAsStream(SCHEMA_FILE)) {
			if (in != null) {
				String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
				for (String sql : text.split(";[ \\t]*(\\r?\\n|$)")) {
					if (!sql.isBlank()) {
						run(c, sql, null);
					}
				}
			}
		} catch (IOException e) {
			throw new SQLException("Cannot read " + SCHEMA_FILE, e);
		}
		initialized = true;
	}

	private static <T> T work(String sql, Work<T> work) {
		try {
			Connection tx = TX.getConnection();
			if (tx != null) {
				return work.run(tx);
			}
			try (Connection c = openConnection()) {
				return work.run(c);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
		}
	}

	private static boolean run(Connection c, String sql, Object[] params) throws SQLException {
		Matcher m = IF_NOT_EXISTS.matcher(sql);
		if (m.lookingAt()) {
			int end = closingParen(sql, m.end());
			boolean found;
			try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql.substring(m.end(), end))) {
				found = rs.next();
			}
			return !found && run(c, sql.substring(end + 1), params);
		}
		m = ALTER_PK.matcher(sql);
		if (m.matches()) {
			sql = "ALTER TABLE " + m.group(2) + " ADD CONSTRAINT " + m.group(1) + " PRIMARY KEY (" + m.group(3) + ")";
		}
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			bind(ps, params);
			return ps.execute();
		}
	}

	// Index of the ')' closing the parenthesis opened just before from, skipping quoted text.
	private static int closingParen(String sql, int from) throws SQLException {
		int depth = 1;
		boolean quoted = false;
		for (int i = from; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (ch == '\'') {
				quoted = !quoted;
			} else if (!quoted && ch == '(') {
				depth++;
			} else if (!quoted && ch == ')' && --depth == 0) {
				return i;
			}
		}
		throw new SQLException("Unbalanced IF NOT EXISTS condition: " + sql);
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p instanceof kd.bos.dataentity.SqlParameter) {
				kd.bos.dataentity.SqlParameter sp = (kd.bos.dataentity.SqlParameter) p;
				bind(ps, i + 1, sp.getSqlType(), sp.getValue());
			} else {
				ps.setObject(i + 1, p);
			}
		}
	}

	private static void bind(PreparedStatement ps, int index, int sqlType, Object value) throws SQLException {
		if (value == null) {
			ps.setNull(index, sqlType);
		} else {
			ps.setObject(index, value, sqlType);
		}
	}

	private static DataSet readRows(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		List<Map<String, Object>> rows = new ArrayList<>();
		while (rs.next()) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				Object v = rs.getObject(i);
				if (v instanceof Clob) {
					v = rs.getString(i);
				} else if (v instanceof Blob) {
					v = rs.getBytes(i);
				}
				row.putIfAbsent(md.getColumnLabel(i), v);
			}
			rows.add(row);
		}
		return new MemoryDataSet(rows);
	}
}
