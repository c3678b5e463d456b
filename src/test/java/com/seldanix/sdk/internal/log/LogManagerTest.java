/*
 * Tests LogManager.init against its configuration sources: manifest meta-data and stored
 * preferences for the crash reporter's DSN, and the app's raw log_handlers resource for handlers.
 * It also checks level filtering, how trailing arguments become a throwable or tag, and the crash
 * path through CrashHandler, SentryReporter and the handler that was default before init. Each
 * test begins with no LogManager instance and a closed Sentry client.
 */
package com.seldanix.sdk.internal.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;

import com.seldanix.sdk.SdkTestSupport;
import com.seldanix.sdk.internal.prefs.PrefStore;
import com.sun.net.httpserver.HttpServer;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws ReflectiveOperationException {
        // Runs before every test, so each init starts with no LogManager instance, no FcmHandler
        // and no Sentry client.
        SdkTestSupport.newProcess();
    }

    /**
     * Reads the DSN Sentry was started with, or null while Sentry is disabled; this is how the
     * tests see what SentryReporter.setDsn received.
     */
    private static String sentryDsn() {
        return Sentry.isEnabled() ? Sentry.getCurrentScopes().getOptions().getDsn() : null;
    }

    @Test
    public void dsnComesFromTheManifestNormalisedAndIsKept() throws Exception {
        Bundle metaData = new Bundle();
        // The surrounding spaces and newline must be trimmed before the DSN is used.
        metaData.putString("com.seldanix.sdk.cr", "  http://key@127.0.0.1:9/2 \n");
        // Puts the meta-data into Robolectric's package info for the app, where init reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        LogManager.init(app);
        assertEquals("http://key@127.0.0.1:9/2", sentryDsn());
        // init also stores the trimmed manifest value under its own preference key.
        assertEquals("http://key@127.0.0.1:9/2", PrefStore.get(app).getString("user_sentry_report_manifest_dsn", null));

        // Second run with the manifest entry gone: the DSN must still be applied, now from the
        // preference the first init stored.
        SdkTestSupport.newProcess();
        metaData.remove("com.seldanix.sdk.cr");
        LogManager.init(app);
        assertEquals("http://key@127.0.0.1:9/2", sentryDsn());
    }

    @Test
    public void dsnThatIsNotHttpIsIgnored() {
        // A preference DSN whose scheme is not http, which init must refuse to give to Sentry.
        PrefStore.get(app).putString("user_sentry_report_dsn", "ftp://key@127.0.0.1:9/3");
        LogManager.init(app);
        assertFalse(Sentry.isEnabled());
        // Refusing the DSN does not stop crash handling: CrashHandler is still installed as the
        // default handler.
        assertSame(CrashHandler.instance, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void handlersNamedInLogHandlersJsonAreLoaded() throws ReflectiveOperationException {
        // A package name under which the raw resource cannot be found makes the handler list come
        // out empty rather than failing init.
        LogManager.init(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.without.handlers"; // an app that ships no raw/log_handlers
            }
        });
        assertTrue(LogManager.getInstance().getHandlers().isEmpty());

        SdkTestSupport.newProcess();
        LogManager.init(app);
        // With the app's own raw/log_handlers, init builds LogcatHandler through its Context
        // constructor.
        assertTrue(LogManager.getInstance().getHandlers().stream().anyMatch(h -> h instanceof LogcatHandler));
        // The record has no tag, so LogcatHandler logs under "SeldaNix"; %d and %s are filled from
        // the two arguments, and the DEBUG level must get through to logcat.
        LogManager.debug("loaded %d of %s", 1, "json");
        assertTrue(ShadowLog.getLogsForTag("SeldaNix").stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.equals("loaded 1 of json")));
    }

    @Test
    public void recordsReachHandlersAtOrAboveTheirLevel() {
        LogManager.init(app);
        // Collects records at WARN and above.
        List<LogRecord> records = SdkTestSupport.recordAt(LogLevel.WARN);
        IOException failure = new IOException("disk");
        LogTag tag = new LogTag("Push");

        // Of these four calls, info falls below WARN; a trailing Throwable argument becomes the
        // record's throwable and a trailing LogTag its tag, leaving three records.
        LogManager.info("dropped");
        LogManager.warn("kept %s", "warn");
        LogManager.error("failed %s", "write", failure);
        LogManager.error("tagged", tag);

        assertEquals(3, records.size());
        assertEquals(LogLevel.WARN, records.get(0).getLevel());
        assertNull(records.get(0).throwable);
        assertEquals(LogLevel.ERROR, records.get(1).getLevel());
        assertSame(failure, records.get(1).throwable);
        assertSame(tag, records.get(2).tag);
    }

    @Test
    public void crashGoesToHandlersTheReporterAtThePreferenceDsnAndThePreviousHandler() throws Exception {
        List<String> reports = new ArrayList<>();
        // Port 0 lets the system pick a free port; the context plays Sentry's envelope endpoint,
        // unzipping gzip bodies and keeping their text.
        HttpServer sentry = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sentry.createContext("/api/1/envelope/", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            reports.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 answers with headers only and no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        sentry.start();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            // The DSN's last path part names the project, so Sentry posts its envelopes to
            // /api/1/envelope/ on this server.
            PrefStore.get(app).putString("user_sentry_report_dsn", "http://key@127.0.0.1:" + sentry.getAddress().getPort() + "/1");
            // Installed before init so CrashHandler has a previous handler to pass the crash on
            // to.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
            LogManager.init(app);
            List<LogRecord> records = SdkTestSupport.recordAt(LogLevel.FATAL);
            RuntimeException crash = new RuntimeException("crash-4711");

            // Calling the installed handler directly runs the whole crash path on this thread
            // without ending the test.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertEquals(1, records.size());
            assertEquals(LogLevel.FATAL, records.get(0).getLevel());
            assertSame(crash, records.get(0).throwable);
            // report flushes before returning, so the server already holds the event when this
            // runs.
            assertTrue(reports.stream().anyMatch(report -> report.contains("crash-4711")));
            // The previous handler receives the same throwable exactly once.
            assertEquals(List.of(crash), passedOn);
        } finally {
            // Puts back the handler that was default before the test, since the default handler is
            // process-wide.
            Thread.setDefaultUncaughtExceptionHandler(previous);
            sentry.stop(0);
        }
    }
}
