/*
 * Logging levels from OFF through ALL, each wrapping the log4j level of the same name and
 * returning it from getLevel.
 */
package com.adobe.csi.core.logging;

public enum Level {

	OFF(org.apache.log4j.Level.OFF), FATAL(org.apache.log4j.Level.FATAL), ERROR(
			org.apache.log4j.Level.ERROR), WARN(org.apache.log4j.Level.WARN), INFO(
			org.apache.log4j.Level.INFO), DEBUG(org.apache.log4j.Level.DEBUG), TRACE(
			org.apache.log4j.Level.TRACE), ALL(org.apache.log4j.Level.ALL);

	private org.apache.log4j.Level log4jLevel;

	private Level(org.apache.log4j.Level log4jLevel) {
		this.log4jLevel = log4jLevel;
	}

	public org.apache.log4j.Level getLevel() {
		return log4jLevel;
	}

}
