/*
 * Stand-in for the host platform's Log: a logger whose Object... variants fill "{}" placeholders;
 * LogFactory's loggers write to java.util.logging.
 */
package kd.bos.logging;

public interface Log {

	void info(String msg);

	void info(String format, Object... args);

	void debug(String msg);

	void debug(String format, Object... args);

	void warn(String msg);

	void warn(Throwable t);

	void warn(String msg, Throwable t);

	void warn(String format, Object... args);

	void error(String msg);

	void error(Throwable t);

	void error(String msg, Throwable t);

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isErrorEnabled();
}
