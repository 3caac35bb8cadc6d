package com.adobe.csi.core.logging;

/**
 * Logs through the log4j logger named after a class, so the level that the
 * logging {@link Activator} sets on <code>com.adobe</code> applies to it.
 */
public final class Logger {

	private final org.apache.log4j.Logger logger;

	/**
	 * Private, so instances come only from getLogger.
	 */
	private Logger(org.apache.log4j.Logger logger) {
		this.logger = logger;
	}

	/**
	 * Returns the logger for the given class.
	 * 
	 * @param clazz the class whose name names the logger
	 * @return the logger
	 */
	public static Logger getLogger(Class<?> clazz) {
		// Each call makes a new wrapper. log4j itself returns the same logger for the same class
		// name.
		return new Logger(org.apache.log4j.Logger.getLogger(clazz));
	}

	/**
	 * @param level the level to check
	 * @return whether a message of that level is logged
	 */
	public boolean isLogging(Level level) {
		// Checks the effective level, which is inherited from com.adobe when the class's logger
		// sets none.
		return logger.isEnabledFor(level.getLevel());
	}

	public void trace(Object message) {
		logger.trace(message);
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void warn(Object message) {
		logger.warn(message);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}

	public void fatal(Object message) {
		logger.fatal(message);
	}

	public void fatal(Object message, Throwable t) {
		logger.fatal(message, t);
	}
}
