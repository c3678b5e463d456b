/*
 * Drives MainActivity under Robolectric through its WebView: the page it loads and the WebView
 * settings, the JavaScript bridge named "Android" whose JSON commands return the stored FCM token
 * or post a notification, link routing and history clearing, the file chooser round trip, the
 * back-button sequence, and clearing notifications on resume. Each test starts the activity from
 * the launcher intent; TestHost fakes the running task that decides foreground and serves the
 * notification picture.
 */
package com.torletor.adrina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.ToastPresenter;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Intent launch;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView wv;

    @Before
    public void startFromLauncher() {
        // Starting from the launcher intent also checks that the manifest makes MainActivity the
        // launcher activity; setup() takes it through create, start and resume.
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        wv = activity.findViewById(R.id.wv);
    }

    /**
     * Calls the bridge object the way the page's script does, with the JSON string it passes.
     */
    private void command(String json) {
        ((MainActivity.WebAppInterface) shadowOf(wv).getJavascriptInterface("Android")).command(json);
    }

    @Test
    public void launcherStartsTheWebViewWithThePage() throws Exception {
        ShadowWebView webView = shadowOf(wv);
        System.out.println("MainActivity loaded " + webView.getLastLoadedUrl());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("file:///android_asset/www/main.html", webView.getLastLoadedUrl());
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        assertTrue(wv.getSettings().getDomStorageEnabled());
        assertTrue(wv.getSettings().getAllowFileAccess());
        // File URLs may not read other files or other origins, while the WebView itself may still
        // load the app's assets.
        assertFalse(wv.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(wv.getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue(webView.getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);
        try (InputStream page = app.getAssets().open("www/main.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            // The page must define setfbid and ask for the token itself, because the getfbid reply
            // calls setfbid.
            assertTrue(html.contains("function setfbid(id)"));
            assertTrue(html.contains("Android.command('{\"type\":\"getfbid\"}')"));
        }
    }

    @Test
    public void getfbidHandsTheStoredTokenToThePage() {
        // commit() writes synchronously, so the token is stored before the command reads it.
        app.getSharedPreferences("firebase", Context.MODE_PRIVATE).edit().putString("token", "tok-1").commit();
        command("{\"type\":\"getfbid\"}");
        // Runs the work queued on the main thread before the loaded URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The token comes back as a javascript: URL that calls setfbid with the token quoted.
        assertEquals("javascript:setfbid(\"tok-1\")", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void notificationCommandPostsOnlyWhenTheAppIsInTheBackground() throws Exception {
        // Serves the launcher PNG, so the downloaded picture can be compared with the launcher
        // icon.
        HttpServer server = TestHost.servePicture();
        String json = "{\"type\":\"notification\",\"pic\":\"http://127.0.0.1:" + server.getAddress().getPort()
                + "/pic.png\",\"text\":\"Hello\"}";
        try {
            TestHost.setTopTask(app.getPackageName());
            // With the app's own package on top the app is in the foreground, and no notification
            // may be posted.
            command(json);
            assertEquals(0, TestHost.notifications().size());

            TestHost.setTopTask("com.example.other");
            command(json);
            // Truncated JSON and a command without pic must post nothing, so of four commands only
            // the background one with a picture yields a notification.
            command("{\"type\":\"notification\",");
            command("{\"type\":\"notification\",\"text\":\"no pic\"}");
        } finally {
            server.stop(0);
        }
        assertEquals(1, TestHost.notifications().size());
        Notification n = TestHost.notifications().get(0);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("MYCHANNEL", n.getChannelId());
        Bitmap largeIcon = n.getLargeIcon().getBitmap();
        // The large icon equals the launcher icon because that is the picture the server sent.
        assertTrue(largeIcon.sameAs(BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_launcher)));
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void linksStayOrLeaveAndHistoryIsCleared() {
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // index.html is taken over and loaded by the activity into this same WebView.
        assertTrue(client.shouldOverrideUrlLoading(wv, "file:///android_asset/www/index.html"));
        assertEquals("file:///android_asset/www/index.html", shadowOf(wv).getLastLoadedUrl());

        // An https link is also taken over, but opened outside through an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://example.org/page"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/page", view.getDataString());

        // about.html is left for the WebView to load, so the method answers false.
        assertFalse(client.shouldOverrideUrlLoading(wv, "file:///android_asset/www/about.html"));

        // Only main.html's load clears the history; terms.html's does not.
        client.onPageFinished(wv, "file:///android_asset/www/terms.html");
        assertFalse(shadowOf(wv).wasClearHistoryCalled());
        client.onPageFinished(wv, "file:///android_asset/www/main.html");
        assertTrue(shadowOf(wv).wasClearHistoryCalled());
    }

    /** The WebView provider's part, which Robolectric lacks: the picked file's Uri. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Replaces the static parseResult: RESULT_OK with data gives a one-element array holding
         * the data Uri, anything else gives null.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserAnswersThePageOnceOrSaysItCannotOpen() {
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // Minimal chooser params whose intent asks for one openable image.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            }
        };

        assertTrue(chrome.onShowFileChooser(wv, callback, params));
        // The chooser must be started for a result with REQUEST_SELECT_FILE and the params'
        // GET_CONTENT intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SELECT_FILE, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        Intent picked = new Intent().setData(Uri.parse("content://media/picked/1"));
        activity.onActivityResult(MainActivity.REQUEST_SELECT_FILE, Activity.RESULT_OK, picked);
        // The same result delivered twice must answer the page once, so the callback is used at
        // most one time.
        activity.onActivityResult(MainActivity.REQUEST_SELECT_FILE, Activity.RESULT_OK, picked);
        assertEquals(1, answers.size());
        assertEquals(picked.getData(), answers.get(0)[0]);

        // From here on Robolectric throws ActivityNotFoundException for an intent that no activity
        // resolves.
        shadowOf(app).checkActivities(true);
        // The failed start must make onShowFileChooser answer false and show the toast.
        assertFalse(chrome.onShowFileChooser(wv, callback, params));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
    }

    /** A text toast with the view that Android gives it at the app's target SDK (29). */
    @Implements(Toast.class)
    public static class ShadowTextToast extends ShadowToast {
        /**
         * Gives the toast Android's standard text view, so the test can inspect the background the
         * activity sets on it.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }

    @Test
    @Config(shadows = ShadowTextToast.class)
    public void backGoesBackThenWarnsThenLeaves() {
        // With history, back goes back one page in the WebView.
        shadowOf(wv).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());

        shadowOf(wv).setCanGoBack(false);
        // Without history the first back warns with a toast drawn on toastshape and keeps the
        // activity open.
        activity.onBackPressed();
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        assertEquals(R.drawable.toastshape, shadowOf(toast.getView().getBackground()).getCreatedFromResId());
        assertFalse(activity.isFinishing());

        // A second back after the warning finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeClearsTheNotifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification as if the app had shown one earlier; a pause and resume must remove
        // every notification.
        manager.notify(7, new Notification.Builder(app, "MYCHANNEL").setSmallIcon(R.drawable.noticon).build());
        controller.pause().resume();
        assertEquals(0, TestHost.notifications().size());
    }
}
