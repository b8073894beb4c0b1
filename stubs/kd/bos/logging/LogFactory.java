/*
 * Stand-in for the host platform's LogFactory: gives loggers that write to java.util.logging
 * under the class's name (debug is FINE, info INFO, warn WARNING, error SEVERE), with "{}"
 * placeholders filled from the arguments in order.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		return new JulLog(Logger.getLogger(clazz.getName()));
	}

	private static class JulLog implements Log {

		private final Logger logger;

		JulLog(Logger logger) {
			this.logger = logger;
		}

		private static String fill(String format, Object[] args) {
			if (format == null || args == null || args.length == 0) {
				return format;
			}
			StringBuilder sb = new StringBuilder();
			int from = 0;
			for (Object arg : args) {
				int at = format.indexOf("{}", from);
				if (at < 0) {
					break;
				}
				sb.append(format, from, at).append(arg);
				from = at + 2;
			}
			return sb.append(format.substring(from)).toString();
		}

		private void log(Level level, String format, Object[] args) {
			if (logger.isLoggable(level)) {
				logger.log(level, fill(format, args));
			}
		}

		@Override
		public void info(String msg) {
			logger.info(msg);
		}

		@Override
		public void info(String format, Object... args) {
			log(Level.INFO, format, args);
		}

		@Override
		public void debug(String msg) {
			logger.fine(msg);
		}

		@Override
		public void debug(String format, Object... args) {
			log(Level.FINE, format, args);
		}

		@Override
		public void warn(String msg) {
			logger.warning(msg);
		}

		@Override
		public void warn(Throwable t) {
			logger.log(Level.WARNING, String.valueOf(t), t);
		}

		@Override
		public void warn(String msg, Throwable t) {
			logger.log(Level.WARNING, msg, t);
		}

		@Override
		public void warn(String format, Object... args) {
			log(Level.WARNING, format, args);
		}

		@Override
		public void error(String msg) {
			logger.severe(msg);
		}

		@Override
		public void error(Throwable t) {
			logger.log(Level.SEVERE, String.valueOf(t), t);
		}

		@Override
		public void error(String msg, Throwable t) {
			logger.log(Level.SEVERE, msg, t);
		}

		@Override
		public boolean isDebugEnabled() {
			return logger.isLoggable(Level.FINE);
		}

		@Override
		public boolean isInfoEnabled() {
			return logger.isLoggable(Level.INFO);
		}

		@Override
		public boolean isErrorEnabled() {
			return logger.isLoggable(Level.SEVERE);
		}
	}
}
