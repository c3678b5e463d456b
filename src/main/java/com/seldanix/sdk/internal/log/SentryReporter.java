/*
 * Starts the Sentry client once a DSN is given and sends throwables to it; report does nothing
 * until setDsn has run.
 */
package com.seldanix.sdk.internal.log;

import android.content.Context;

import io.sentry.Sentry;

/**
 * SentryReporter - sends crash reports to the DSN that LogManager found
 */
final class SentryReporter {

	private static final long FLUSH_TIMEOUT_MILLIS = 5000;
	private static String dsn;

	private SentryReporter() {
	}

	static synchronized void setDsn(Context context, String dsn) {
		Sentry.init(options -> {
			options.setDsn(dsn);
			// Keeps Sentry from installing its own crash handler, so CrashHandler stays in charge
			// and calls report itself.
			options.setEnableUncaughtExceptionHandler(false);
		});
		SentryReporter.dsn = dsn;
	}

	static synchronized void report(Throwable throwable) {
		if (dsn == null) return;
		Sentry.captureException(throwable);
		// Waits up to five seconds so the event is sent before CrashHandler passes the crash on to
		// the previous handler.
		Sentry.flush(FLUSH_TIMEOUT_MILLIS);
	}
}
