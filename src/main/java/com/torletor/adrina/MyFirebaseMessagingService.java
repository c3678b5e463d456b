/*
 * Receives push messages and token updates from Firebase Cloud Messaging. Each message goes first
 * to the SDK's FCM handler, which claims it by returning true. Otherwise, a data payload with
 * title, body, image and timestamp becomes a local notification, shown only when the app is not in
 * front. A new token is saved under "token" in the "firebase" preferences, where MainActivity's
 * bridge reads it for the page; the device is then subscribed to a fixed topic, and the token is
 * passed to the SDK handler.
 */
package com.torletor.adrina;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldanix.sdk.SeldaNix;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Per-instance counter, so ids restart at 1 whenever the service is recreated.
     */
    public int notificationId = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null)
            return;

// check if message is SeldaNix push
        if (SeldaNix.getFcmHandler(this).onMessageReceived(remoteMessage)) {
            // A true result means the SDK handler claimed the message, so neither payload below is
            // handled.
            return;
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Only the body of a notification payload reaches handleNotification, and nothing is
            // shown from it.
            handleNotification(remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "\u03a9\u03a9 " + remoteMessage.getData().toString());

            try {
                // The data map becomes a JSONObject of string values for handleDataMessage.
                JSONObject json = new JSONObject(remoteMessage.getData());
                handleDataMessage(json);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    private void handleNotification(String message) {

        // The foreground check's result is discarded, so this call has no visible effect.
        MainActivity.isForeground(getApplicationContext());
    }

    private void handleDataMessage(JSONObject json) {
        Log.e(TAG, "push json: " + json.toString());

        try {

            // All four keys are required; a missing key throws JSONException, which is logged, and
            // no notification is shown. The timestamp is only logged.
            String title = json.getString("title");
            String message = json.getString("body");
            String imageUrl = json.getString("image");
            String timestamp = json.getString("timestamp");

            Log.e(TAG, "title: " + title);
            Log.e(TAG, "message: " + message);
            Log.e(TAG, "imageUrl: " + imageUrl);
            Log.e(TAG, "timestamp: " + timestamp);

            // Notifications appear only when another app's task is on top; when the app is in
            // front, the message is dropped.
            boolean isBackground = !MainActivity.isForeground(getApplicationContext());

            if (isBackground) {
                Intent pushNotification = new Intent(getApplicationContext(), MainActivity.class);
                // Add data to the intent
                pushNotification.putExtra("message", message);

                // app is in background, show the notification in notification tray
                show_Notification(imageUrl, title,message);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        SharedPreferences sharedpreferences = getApplication().getSharedPreferences("firebase", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("token", token);
        // commit writes synchronously, so the token is stored before the topic subscription and
        // the SDK handoff.
        editor.commit();
        // The subscription result is ignored; the completion listener is empty.
        FirebaseMessaging.getInstance().subscribeToTopic("adrina")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
        SeldaNix.getFcmHandler(this).onNewToken(token);
    }

    /**
     * Posts a notification whose tap opens MainActivity with the body as the "message" extra. The
     * large icon comes from the image link, or from the launcher icon when the link is empty.
     */
    public void show_Notification(String linkImg, String title,String body) {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("message", body);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("MYCHANNEL");
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
                notificationChannel = new NotificationChannel("MYCHANNEL", "MYCHANNEL", importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Resources res = getApplicationContext().getResources();
        Bitmap appLogo = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);


        Bitmap largeLogo = null;
        // For an empty link the launcher icon is used. A non-empty link is downloaded, and a
        // failed download leaves largeLogo null, so the notification has no large icon.
        if (!linkImg.isEmpty()) {
            largeLogo = MainActivity.getBitmapFromURL(linkImg);


        } else {

            largeLogo = appLogo;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification replaces the
        // "message" extra in the PendingIntent shared by earlier notifications.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // building notification using notificationBuilder
        Notification n = new NotificationCompat.Builder(getApplicationContext(), "MYCHANNEL")
                .setContentText(body)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.noticon)
                .setAutoCancel(true)
                .setChannelId("MYCHANNEL")
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setLargeIcon(largeLogo).
                        build();

        notificationManager.notify(notificationId, n);
        notificationId++;
    }

    @Override
    public void onMessageSent(String s) {
        // This and the two callbacks below only forward the event to the SDK's FCM handler.
        SeldaNix.getFcmHandler(this).onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        SeldaNix.getFcmHandler(this).onSendError(s, e);
    }

    @Override
    public void onDeletedMessages() {
        SeldaNix.getFcmHandler(this).onDeletedMessages();
    }
}
