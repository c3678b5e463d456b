/*
 * Routes log records from static debug, info, warn and error calls to registered LogHandler
 * objects, each with its own minimum level. init runs under the class lock. It creates the
 * singleton, sets up CrashHandler with a DSN taken from preferences or manifest metadata, and then
 * builds handlers by reflection from a raw JSON resource. log drops records below the lowest
 * registered level, and dispatch then passes each record only to handlers whose level is at or
 * below the record's. Until init runs with a non-null context, enabled stays false and every
 * record is dropped.
 */
package com.seldanix.sdk.internal.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.seldanix.sdk.internal.prefs.PrefStore;
import com.seldanix.sdk.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LogManager - manages loggers
 */
public final class LogManager {

	/**
	 * Created lazily; getInstance calls init(null) so the object exists even before any context is
	 * supplied.
	 */
	private static LogManager instance;
	/**
	 * Maps each handler to its own minimum level; dispatch reads it while holding the object lock.
	 */
	private Map<LogHandler, LogLevel> handlers = new HashMap<>();
	/**
	 * The lowest of ERROR and every registered handler's level. It only ever decreases, so log can
	 * discard a record early when no handler could accept it.
	 */
	private LogLevel minLevel = LogLevel.ERROR;
	/**
	 * Set once loadHandlers returns, so later init calls that pass a context return early.
	 */
	private boolean initialized = false;

	/**
	 * Turned on only in loadHandlers; log and dispatch return at once while it is false, so
	 * records sent before init gets a context are lost.
	 */
	private boolean enabled;


	private LogManager() {
	}

	/**
	 * Gets LogManager instance
	 *
	 * @return LogManager instance
	 */
	public static LogManager getInstance() {
		// Passing a null context only creates the instance; handlers and enabled stay unset until
		// init is called with a real context.
		if (instance == null) {
			LogManager.init(null);
		}
		return instance;
	}

	/**
	 * Initialize LogManager with given Application Context.
	 * <p>
	 * It automatically loads list of logHandler defined through "R.raw.log_handlers" file
	 *
	 * @param context Application Context
	 */
	public static synchronized void init(Context context) {

		if (instance == null) {
			instance = new LogManager();
		}

		// A null context cannot reach resources or preferences, so setup is deferred; a later call
		// with a context still completes it.
		if (instance.initialized || context == null) {
			return;
		}

		try {
			CrashHandler.init(context);
			// The current default handler is stored in CrashHandler's defaultHandler field unless
			// it already is a CrashHandler, so the crash handler never records itself.
			Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			if (!(defaultHandler instanceof CrashHandler)) {
				CrashHandler.instance.defaultHandler = defaultHandler;
			}

			// DSN lookup order: the user preference first, then the cached manifest value, then
			// the manifest metadata itself, which readManifestDsn caches for next time.
			String dsn = PrefStore.get(context).getString("user_sentry_report_dsn", null);

			if (dsn == null || dsn.isEmpty()) {
				dsn = PrefStore.get(context).getString("user_sentry_report_manifest_dsn", null);

				if (dsn == null || dsn.isEmpty()) {
					dsn = readManifestDsn(context);
				}
			}

			// A DSN that does not begin with "http" is discarded; a value starting "https" passes
			// because it begins with "http".
			if (!(dsn == null || dsn.startsWith("http"))) {
				dsn = null;
			}

			if (dsn != null) {
				SentryReporter.setDsn(context, dsn);
			}

			CrashHandler.start(context);
		} catch (Exception e) {
			Log.e("SeldaNix", "Error occurred while initializing SeldaNix", e);
		}

		instance.loadHandlers(context);
		instance.initialized = true;
	}

	/**
	 * Returns the normalized value of the manifest metadata key, or null when it is absent or
	 * empty. A non-empty value is also written to preferences. Any lookup exception, including one
	 * from a missing metaData bundle, is logged and treated as absent.
	 */
	private static String readManifestDsn(Context context) {
		String dsn = null;

		String manifestDsn;
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			manifestDsn = metaData.getString("com.seldanix.sdk.cr");
		} catch (Exception e) {
			Log.e("SeldaNix", "Initializing Crash-Reporter failed.", e);
			manifestDsn = null;
		}

		// Store only non empty dsn
		if (!(manifestDsn == null || manifestDsn.isEmpty())) {
			dsn = StringUtil.normalize(manifestDsn);
			PrefStore.get(context).putString("user_sentry_report_manifest_dsn", dsn);
		}

		return dsn;
	}

	/**
	 * Sets LogHandler with LogLevel given by levelName
	 */
	private synchronized void setHandlerLevel(LogHandler logHandler, String levelName) {
		// Matching ignores case and surrounding spaces, so " Warning " maps to WARN. Any name not
		// listed, including "warn", falls to the default and becomes DEBUG.
		levelName = levelName.toLowerCase().trim();
		LogLevel level;
		switch (levelName) {

			case "debug":
				level = LogLevel.DEBUG;
				break;

			case "info":
				level = LogLevel.INFO;
				break;
			case "warning":
				level = LogLevel.WARN;
				break;

			case "error":
				level = LogLevel.ERROR;
				break;

			case "fatal":
				level = LogLevel.FATAL;
				break;

			default:
				level = LogLevel.DEBUG;
				break;

		}

		addHandler(logHandler, level);
	}

	/**
	 * Loads all LogHandler's with configuration defined in "R.raw.log_handlers" file
	 *
	 * @param context Application Context
	 */
	private synchronized void loadHandlers(Context context) {
		// Set before the resource is read, so logging is switched on even when the resource is
		// missing or malformed.
		enabled = true;

		StringBuilder fileContent = new StringBuilder();

		try {

			// getIdentifier returns 0 when no raw resource named log_handlers exists;
			// openRawResource then throws Resources.NotFoundException, which is caught below.
			int resid = context.getResources().getIdentifier("log_handlers", "raw", context.getPackageName());

			InputStream resourceReader = context.getResources().openRawResource(resid);

			BufferedReader bReader = new BufferedReader(
					new InputStreamReader(resourceReader, "UTF-8"), 8);

			String line;

			while ((line = bReader.readLine()) != null) {
				fileContent.append(line).append('\n');
			}
			bReader.close();


			String jsonString = fileContent.toString();

			if (jsonString.isEmpty()) return;

			JSONObject jsonObj = new JSONObject(jsonString);
			// getJSONArray throws JSONException when the key is missing or is not an array, which
			// ends loading for the whole file.
			JSONArray handlers = jsonObj.getJSONArray("logHandlers");

			if (handlers == null || handlers.length() <= 0) return;

			// Each entry needs "logHandlerClass" and "logLevel", and the class needs a public
			// constructor taking a Context. An exception on one entry stops the remaining entries,
			// but handlers already added stay registered.
			for (int i = 0; i < handlers.length(); i++) {

				JSONObject handlerLogConfig = handlers.getJSONObject(i);
				String handlerClassPath = handlerLogConfig.getString("logHandlerClass");
				String handlerLevelName = handlerLogConfig.getString("logLevel");

				Class<?> logHandlerClass = Class.forName(handlerClassPath);
				Object logHandlerObject = logHandlerClass.getConstructor(Context.class).newInstance(context);
				if (logHandlerObject instanceof LogHandler) {
					setHandlerLevel((LogHandler) logHandlerObject, handlerLevelName);
				} else {
					Log.e("SeldaNix", handlerClassPath + ", used in log_handlers.json as a handler, is not a subClass of LogHandler");
				}
			}
		} catch (FileNotFoundException | UnsupportedEncodingException | JSONException |
				ClassNotFoundException | InstantiationException | IllegalAccessException |
				ClassCastException | NoSuchMethodException | InvocationTargetException |
				Resources.NotFoundException e) {
			Log.e("SeldaNix", "Exception in loadHandlers() ", e);
		} catch (IOException e) {
			Log.e("SeldaNix", "IOException in loadHandlers() ", e);
		}

	}

	/**
	 * Add a LogHandler having minimum LogLevel to log
	 *
	 * @param handler  LogHandler instance
	 * @param minLevel Minimum LogLevel to Log
	 */
	public final synchronized void addHandler(LogHandler handler, LogLevel minLevel) {
		// A null level defaults to ERROR. For example, adding a DEBUG handler while minLevel is
		// ERROR lowers minLevel to DEBUG. Re-adding the same handler replaces its level, but
		// minLevel never rises again.
		if (minLevel == null) minLevel = LogLevel.ERROR;
		if (minLevel.ordinal() < this.minLevel.ordinal()) {
			this.minLevel = minLevel;
		}
		this.handlers.put(handler, minLevel);
	}

	/**
	 * Returns the map's live key view, not a copy; later additions show through it.
	 */
	public final Set<LogHandler> getHandlers() {
		return this.handlers.keySet();
	}

	private void log(LogLevel level, LogTag tag, String message, Object... objs) {
		if (!enabled) return;

		// A higher ordinal is treated as more severe. A null level skips this filter.
		if (level != null && level.ordinal() < this.minLevel.ordinal()) return;

		LogRecord record = new LogRecord();
		record.level = level;
		record.message = message;
		record.args = objs;
		record.tag = tag;
		record.time = new Date().getTime();

		// When several arguments are Throwables, the last one becomes record.throwable.
		for (Object obj : objs) {
			if (obj instanceof Throwable) {
				record.throwable = (Throwable) obj;
			}
		}
		dispatch(record);
	}

	private void logDebug(String format, LogTag tag) {
		log(LogLevel.DEBUG, tag, format);
	}

	private void logDebug(String format, Object... args) {
		log(LogLevel.DEBUG, null, format, args);
	}

	public static void debug(String format, Object... args) {
		LogManager.getInstance().logDebug(format, args);
	}

	/**
	 * Because a non-varargs overload is preferred, a call with a LogTag as the only extra argument
	 * binds here rather than to the varargs version.
	 */
	public static void debug(String format, LogTag tag) {
		LogManager.getInstance().logDebug(format, tag);
	}

	private void logInfo(String format, LogTag tag) {
		log(LogLevel.INFO, tag, format);
	}

	private void logInfo(String format, Object... args) {
		log(LogLevel.INFO, null, format, args);
	}

	public static void info(String format, Object... args) {
		LogManager.getInstance().logInfo(format, args);
	}

	public static void info(String format, LogTag tag) {
		LogManager.getInstance().logInfo(format, tag);
	}

	/**
	 * The record-taking variants overwrite the record's level and go straight to dispatch,
	 * bypassing the minLevel filter in log.
	 */
	public final void warn(LogRecord record) {
		record.level = LogLevel.WARN;
		dispatch(record);
	}

	private void logWarn(String format, LogTag tag) {
		log(LogLevel.WARN, tag, format);
	}

	private void logWarn(String format, Object... args) {
		log(LogLevel.WARN, null, format, args);
	}

	public static void warn(String format, Object... args) {
		LogManager.getInstance().logWarn(format, args);
	}

	public static void warn(String format, LogTag tag) {
		LogManager.getInstance().logWarn(format, tag);
	}

	public final void error(LogRecord record) {
		record.level = LogLevel.ERROR;
		dispatch(record);
	}

	private void logError(String format, LogTag tag) {
		log(LogLevel.ERROR, tag, format);
	}

	private void logError(String format, Object... args) {
		log(LogLevel.ERROR, null, format, args);
	}

	public static void error(String format, Object... args) {
		LogManager.getInstance().logError(format, args);
	}

	public static void error(String format, LogTag tag) {
		LogManager.getInstance().logError(format, tag);
	}

	public final void fatal(LogRecord record) {
		record.level = LogLevel.FATAL;
		dispatch(record);
	}

	/**
	 * For example, a handler registered at WARN receives WARN, ERROR and FATAL records but not
	 * INFO records.
	 */
	private synchronized void dispatch(LogRecord record) {
		if (!enabled) return;
		for (LogHandler logHandler : handlers.keySet()) {
			LogLevel level = handlers.get(logHandler);
			if (level != null && level.ordinal() <= record.getLevel().ordinal()) {
				logHandler.onLog(record);
			}
		}
	}

}
