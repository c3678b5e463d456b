package com.seldanix.sdk.internal.log;

/**
 * LogHandler - receives the records that LogManager dispatches.
 * <p>
 * Handlers named in "R.raw.log_handlers" need a public constructor taking a Context.
 */
public abstract class LogHandler {

	public abstract void onLog(LogRecord record);
}
