/*
 * Stand-in for the host platform's TXHandle: one transaction scope on the thread's stack (see TX).
 * A handle that owns its connection commits on close, or rolls back after markRollback; a
 * handle that joined an open transaction only passes a rollback mark on to the owner; a
 * notSupported handle has no connection.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

	final Connection connection;
	final TXHandle owner;
	private boolean rollback;
	private boolean closed;

	TXHandle(Connection connection, TXHandle owner) {
		this.connection = connection;
		this.owner = owner;
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		TX.pop(this);
		if (owner != null) {
			if (rollback) {
				owner.rollback = true;
			}
			return;
		}
		if (connection == null) {
			return;
		}
		try (Connection c = connection) {
			if (rollback) {
				c.rollback();
			} else {
				c.commit();
			}
		} catch (SQLException e) {
			rollback = true;
			throw new IllegalStateException("Transaction end failed: " + e.getMessage(), e);
		} finally {
			TX.ended(rollback);
		}
	}
}
