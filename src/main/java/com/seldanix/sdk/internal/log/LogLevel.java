package com.seldanix.sdk.internal.log;

/**
 * LogLevel - severity of a LogRecord, from the lowest to the highest
 */
public enum LogLevel {
	DEBUG, INFO, WARN, ERROR, FATAL
}
