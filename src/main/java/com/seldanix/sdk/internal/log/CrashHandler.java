package com.seldanix.sdk.internal.log;

import android.content.Context;

/**
 * CrashHandler - sends an uncaught exception to the LogHandlers and the crash reporter,
 * then on to the default handler that it found
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	static CrashHandler instance;
	Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	static synchronized void init(Context context) {
		if (instance == null) {
			instance = new CrashHandler();
		}
	}

	static void start(Context context) {
		Thread.setDefaultUncaughtExceptionHandler(instance);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			LogRecord record = new LogRecord();
			record.message = "Uncaught exception in thread " + thread.getName();
			record.args = new Object[]{throwable};
			record.time = System.currentTimeMillis();
			record.throwable = throwable;
			LogManager.getInstance().fatal(record);
			SentryReporter.report(throwable);
		} finally {
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, throwable);
			}
		}
	}
}
