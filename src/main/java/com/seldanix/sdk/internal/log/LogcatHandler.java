/*
 * Maps each LogRecord onto android.util.Log: the level picks a priority, the arguments are
 * formatted into the message, a throwable's stack trace is appended, and the tag falls back to
 * "SeldaNix" when the record has none.
 */
package com.seldanix.sdk.internal.log;

import android.content.Context;
import android.util.Log;

/**
 * LogcatHandler - writes each record to android.util.Log at its level, under its tag
 */
public class LogcatHandler extends LogHandler {

	/**
	 * Indexed by LogLevel ordinal, so this order must follow the enum's order; FATAL maps to
	 * ASSERT.
	 */
	private static final int[] PRIORITIES = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT};

	public LogcatHandler(Context context) {
	}

	@Override
	public void onLog(LogRecord record) {
		// Without arguments the message is printed as given, so a lone % in it does not break
		// formatting.
		String message = record.args == null || record.args.length == 0
				? record.message : String.format(record.message, record.args);
		if (record.throwable != null) {
			message += '\n' + Log.getStackTraceString(record.throwable);
		}
		Log.println(PRIORITIES[record.getLevel().ordinal()], record.tag != null ? record.tag.name : "SeldaNix", message);
	}
}
