/*
 * Runs the app inside one WebView that loads a bundled asset page with JavaScript, DOM storage and
 * cookies enabled, and exposes WebAppInterface to scripts under the name "Android". Only local
 * main or index asset pages load inside the WebView; URLs containing "http" go to an outside app
 * through ACTION_VIEW. File choosers opened by pages use startActivityForResult, and
 * onActivityResult returns the chosen files through whichever stored callback matches the request
 * code. The script bridge can show a notification when the app is not in front or pass the saved
 * messaging token back to the page, and onResume clears every notification.
 */
package com.torletor.adrina;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the pre-Lollipop openFileChooser path; REQUEST_SELECT_FILE is used by
     * onShowFileChooser.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Static so the bridge's posted Runnable can reach the view; it holds the view of the most
     * recently created activity.
     */
    public static WebView wv;
    public static String url;
    private static final int TIME_INTERVAL = 2000; // # milliseconds, desired time passed between two back presses.
    /**
     * Time of the last back press that showed the exit toast; 0 until then, so the first press
     * always shows the toast.
     */
    private long mBackPressed;
    /**
     * Pending single-URI callback from the legacy chooser path; cleared after it is answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Pending multi-URI callback from onShowFileChooser; must be answered once and then cleared.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Incremented after each notification so successive ones get distinct ids and do not replace
     * each other; it restarts at 1 in each new activity instance.
     */
    public int notificationId = 1;


    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent intent = getIntent();
        // Only logs the "type" query parameter of the launching URI; nothing else reads it.
        if (intent.getData() != null) {
            Uri data = intent.getData();
            if (data.getQueryParameter("type") != null) {
                Log.v("intent", data.getQueryParameter("type"));
            }
        }

        url = "file:///android_asset/www/main.html";
        wv = findViewById(R.id.wv);
        // The layer type is set again just below, so the final result is hardware on KitKat and
        // later and software on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WebSettings webSettings = wv.getSettings();
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        wv.setWebChromeClient(new WebChromeClient());

        // Lets file: scheme pages such as the bundled asset page store cookies.
        CookieManager.setAcceptFileSchemeCookies(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        // Before Lollipop, cookie storage goes through CookieSyncManager, which must be created
        // before use.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this.getApplicationContext());
        }
        wv.loadUrl(url);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setAllowContentAccess(true);
        // Methods on WebAppInterface marked @JavascriptInterface become callable from page script
        // as Android.command(...).
        wv.addJavascriptInterface(new WebAppInterface(getApplication()), "Android");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Older releases need an explicit database path for WebView storage; it is built from
            // the package name.
            webSettings.setDatabasePath("/data/data/" + wv.getContext().getPackageName() + "/databases/");
        }
        webSettings.setPluginState(WebSettings.PluginState.ON);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Example: an asset page named index.html stays in this WebView, a URL containing
                // "http" anywhere opens in another app, and any other URL returns false so the
                // WebView loads it itself.
                if (isLocalAssetPage(url) && (url.contains("main.html") || url.contains("index.html"))) {
                    // Local pages are loaded in this WebView
                    Log.i("WebView", "Attempting to load URL: " + url);
                    wv.loadUrl(url);
                    return true;
                } else if (url.contains("http")) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    view.getContext().startActivity(i);
                    return true;
                }
                // for local webpage
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v("connsole", url);
                // History is cleared after every finished page except those whose URL contains
                // "fancy", "loader" or "terms.html". The non-short-circuit & evaluates all three
                // contains calls but gives the same result as &&.
                if (!url.contains("fancy") & !url.contains("loader") & !url.contains("terms.html")) {
                    wv.clearHistory();
                }
                super.onPageFinished(view, url);
            }

        });

        // Replaces the plain WebChromeClient set earlier. The openFileChooser variants carry no
        // @Override and match signatures that older WebView builds look up; onShowFileChooser
        // serves API 21 and later.
        wv.setWebChromeClient(new WebChromeClient() {

            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A still-pending callback is answered with null before being replaced, because
                // WebView expects each chooser callback to be completed exactly once.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                // createIntent builds the picker from the page's requested accept types.
                Intent intent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent = fileChooserParams.createIntent();
                }
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), MainActivity.FILECHOOSER_RESULTCODE);

            }

        });

        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            WebSettingsCompat.setForceDarkStrategy(wv.getSettings(),
                    WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
        }

    }

    /**
     * Accepts only file: URIs whose path starts with /android_asset/ and contains no "..", so a
     * path that climbs out of the asset folder is rejected.
     */
    private static boolean isLocalAssetPage(String link) {
        Uri uri = Uri.parse(link);
        String path = uri.getPath();
        return "file".equalsIgnoreCase(uri.getScheme())
                && path != null
                && path.startsWith("/android_asset/")
                && !path.contains("..");
    }

    @SuppressWarnings("unused")
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void command(String str) {
            try {
                JSONObject jo = new JSONObject(str);
                String type = jo.getString("type");

                if (type.equals("notification")) {
                    String pic = jo.getString("pic");
                    String text = jo.getString("text");
                    boolean result = isForeground(getApplicationContext());

                    if (!result) {
                        show_Notification(pic, text);
                    }

                } else if (type.equals("getfbid")) {
                    SharedPreferences sharedpreferences = getSharedPreferences("firebase", Context.MODE_PRIVATE);
                    String myToken = sharedpreferences.getString("token", "");
                    wv.post(new Runnable() {
                        @Override
                        public void run() {
                            // Calls the page's setfbid function with the stored token, or with an
                            // empty string when no token has been saved yet.
                            wv.loadUrl("javascript:setfbid(\"" + myToken + "\")");
                        }
                    });
                }

            } catch (JSONException e) {
                Log.e("MYAPP", "unexpected JSON exception", e);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Returning to the front removes all of this app's notifications, including those posted
        // by the messaging service.
        mNotificationManager.cancelAll();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    @Override
    public void onBackPressed() {
        // Because onPageFinished clears history on most pages, going back here is usually possible
        // only from the pages excluded from clearing.
        if (wv.canGoBack()) {

            wv.goBack();

        } else {
            // Otherwise defer to system default behavior.
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                super.onBackPressed();
                return;
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u06a9\u0644\u06cc\u062f \u0628\u0627\u0632\u06af\u0634\u062a \u0631\u0627 \u0645\u062c\u062f\u062f\u0627 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_LONG);
                View toastView = toast.getView();
                toastView.setBackgroundResource(R.drawable.toastshape);
                toast.setView(toastView);
                toast.show();
            }
            mBackPressed = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // On API 21 and later, only REQUEST_SELECT_FILE results are handled, and parseResult
        // yields null on cancel. Below API 21, the legacy callback gets the picked URI, or null
        // when cancelled or when no data is returned, and any other request code shows a failure
        // toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else
            Toast.makeText(getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
    }


    /**
     * Opens a blocking HTTP connection and decodes the response body. It returns null on
     * IOException, and decodeStream also returns null for data it cannot decode. Here it is
     * reached from the script bridge thread and from the messaging service rather than the UI
     * thread.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Displays a notification with the image at the given link and the given title
     */
    public void show_Notification(String linkImg, String data) {

        // Tapping the notification opens MainActivity through a launcher-style intent.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Notifications on API 26 and later need a channel, so one is created only when it
            // does not exist yet.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("MYCHANNEL");
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
                notificationChannel = new NotificationChannel("MYCHANNEL", "MYCHANNEL", importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from this method shares
        // one PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // building notification using notificationBuilder
        Notification n = new NotificationCompat.Builder(getApplicationContext(), "MYCHANNEL")
                .setContentText("\u0634\u0628\u06a9\u0647 \u0627\u062c\u062a\u0645\u0627\u0639\u06cc \u0622\u062f\u0631\u06cc\u0646\u0627")
                .setContentTitle(data)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.noticon)
                .setAutoCancel(true)
                .setChannelId("MYCHANNEL")
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setLargeIcon(getBitmapFromURL(linkImg)).
                        build();

        // The large icon was downloaded synchronously by the builder call above, so posting waits
        // for that download.
        notificationManager.notify(notificationId, n);
        notificationId++;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static boolean isForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is examined. The result is true when its top activity belongs to the
        // app's fixed package name, and false when the list is empty.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks.isEmpty()) return false;
        ComponentName componentInfo = tasks.get(0).topActivity;
        return componentInfo.getPackageName().equals("com.torletor.adrina");

    }

}
