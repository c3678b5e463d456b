/*
 * Tests MyFirebaseMessagingService under Robolectric: a new token is stored for the app, passed to
 * the SDK and followed by a topic subscription; data messages become notifications only while the
 * app is not in the foreground; messages carrying the "seldanix" key go to the SDK instead; and
 * send events end up as SDK log records. Each test resets the SDK's state before building the
 * service and drops Firebase app instances afterwards.
 */
package com.torletor.adrina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.seldanix.sdk.SdkTestSupport;
import com.seldanix.sdk.internal.log.LogLevel;
import com.seldanix.sdk.internal.log.LogRecord;
import com.seldanix.sdk.internal.prefs.PrefStore;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MyFirebaseMessagingService service;

    @Before
    public void createService() throws ReflectiveOperationException {
        SdkTestSupport.newProcess();
        // create() runs the service's onCreate before any callback is called.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void clearFirebase() {
        // Clears FirebaseApp instances so the next test can set Firebase up again.
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Builds a data message from alternating keys and values; an odd count throws on the missing
     * last value.
     */
    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("adrina@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void newTokenIsKeptSubscribedAndHandedToTheSdk() throws InterruptedException {
        // Running the init provider sets up the default FirebaseApp, which the topic subscription
        // needs.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.torletor.adrina.firebaseinitprovider");
        service.onNewToken("tok-8");
        assertEquals("tok-8", app.getSharedPreferences("firebase", Context.MODE_PRIVATE).getString("token", null));
        // The SDK's copy lands under FcmHandler's fcm_token key.
        assertEquals("tok-8", PrefStore.get(app).getString("fcm_token", null));

        // Firebase queues the subscription in its own store until FCM's server answers, which it can't here
        SharedPreferences topics = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // Polls for up to ten seconds, idling the main looper and sleeping 20 ms each round, and
        // returns as soon as the entry for the topic appears.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (topics.getString("topic_operation_queue", "").contains("S!adrina")) return;
        }
        fail("subscription to the topic adrina not asked for");
    }

    @Test
    public void dataMessageNotifiesOnlyInTheBackground() {
        // image is empty, so the large icon must come from the launcher icon.
        RemoteMessage push = message("title", "News", "body", "Read this", "image", "", "timestamp", "1700000000");
        service.onMessageReceived(push); // the app has no running task
        // No running task counts as background, so one notification is posted.
        assertEquals(1, TestHost.notifications().size());
        TestHost.setTopTask(app.getPackageName());
        // With the app on top it is in the foreground and nothing new is posted.
        service.onMessageReceived(push);
        assertEquals(1, TestHost.notifications().size());

        TestHost.setTopTask("com.example.other");
        service.onMessageReceived(push);
        service.onMessageReceived(message("body", "no title", "image", "", "timestamp", "1"));

        // Four deliveries, one of them in the foreground, must leave two notifications, the first
        // built from push.
        assertEquals(2, TestHost.notifications().size());
        Notification n = TestHost.notifications().get(0);
        assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read this", n.extras.getString(Notification.EXTRA_TEXT));
        Bitmap largeIcon = ((Icon) n.extras.getParcelable(Notification.EXTRA_LARGE_ICON)).getBitmap();
        assertTrue(largeIcon.sameAs(BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_launcher)));
    }

    @Test
    public void seldanixMessageIsLeftToTheSdk() {
        // DEBUG collects records at every level.
        List<LogRecord> records = SdkTestSupport.recordAt(LogLevel.DEBUG);
        TestHost.setTopTask("com.example.other");
        service.onMessageReceived(message("seldanix", "{\"campaign\":7}", "title", "T", "body", "B", "image", "", "timestamp", "1"));
        // Although another app is on top, the seldanix message posts nothing.
        assertEquals(0, TestHost.notifications().size());
        // FcmHandler logs exactly one record, with the raw payload as its first argument.
        assertEquals(1, records.size());
        assertTrue(records.get(0).args[0].toString().contains("\"campaign\":7"));
    }

    @Test
    public void sendEventsReachTheSdk() {
        List<LogRecord> records = SdkTestSupport.recordAt(LogLevel.DEBUG);
        IOException failure = new IOException("no route");
        // Each callback yields one record in call order: sent is INFO, the send error is ERROR
        // carrying the exception, deleted messages is WARN.
        service.onMessageSent("m-1");
        service.onSendError("m-2", failure);
        service.onDeletedMessages();

        assertEquals(3, records.size());
        assertEquals(LogLevel.INFO, records.get(0).getLevel());
        assertEquals(LogLevel.ERROR, records.get(1).getLevel());
        assertSame(failure, records.get(1).throwable);
        assertEquals(LogLevel.WARN, records.get(2).getLevel());
    }
}
