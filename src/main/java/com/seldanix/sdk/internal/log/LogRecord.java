package com.seldanix.sdk.internal.log;

/**
 * LogRecord - one message handed to the LogHandlers
 */
public final class LogRecord {

	public LogLevel level;
	public String message;
	public Object[] args;
	public LogTag tag;
	public long time;
	public Throwable throwable;

	public LogLevel getLevel() {
		return level;
	}
}
