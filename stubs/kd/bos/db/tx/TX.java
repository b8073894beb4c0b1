/*
 * Stand-in for the host platform's TX: transaction scopes on a per-thread stack of JDBC
 * connections to the DB stand-in's database. requiresNew opens its own connection, required joins
 * the innermost open transaction or opens one, notSupported runs without one. Commit listeners
 * run when the thread's outermost transaction ends.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.db.DB;

public class TX {

	private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
	private static final ThreadLocal<List<CommitListener>> LISTENERS = ThreadLocal.withInitial(ArrayList::new);

	public static TXHandle requiresNew() {
		return push(new TXHandle(open(), null));
	}

	public static TXHandle required() {
		TXHandle current = STACK.get().peek();
		if (current != null && current.connection != null) {
			return push(new TXHandle(current.connection, current.owner != null ? current.owner : current));
		}
		return requiresNew();
	}

	public static TXHandle notSupported() {
		return push(new TXHandle(null, null));
	}

	public static boolean inTX() {
		return getConnection() != null;
	}

	public static void addCommitListener(CommitListener listener) {
		if (inTX()) {
			LISTENERS.get().add(listener);
		} else {
			listener.onEnded(false);
		}
	}

	/** Used by the DB stand-in: the innermost scope's connection, or null outside a transaction. */
	public static Connection getConnection() {
		TXHandle current = STACK.get().peek();
		return current == null ? null : current.connection;
	}

	private static Connection open() {
		Connection c = DB.openConnection();
		try {
			c.setAutoCommit(false);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return c;
	}

	private static TXHandle push(TXHandle handle) {
		STACK.get().push(handle);
		return handle;
	}

	static void pop(TXHandle handle) {
		STACK.get().remove(handle);
	}

	static void ended(boolean rollbacked) {
		for (TXHandle h : STACK.get()) {
			if (h.connection != null) {
				return;
			}
		}
		List<CommitListener> listeners = new ArrayList<>(LISTENERS.get());
		LISTENERS.get().clear();
		for (CommitListener listener : listeners) {
			listener.onEnded(rollbacked);
		}
	}
}
