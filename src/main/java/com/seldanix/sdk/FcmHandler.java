package com.seldanix.sdk;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.seldanix.sdk.internal.log.LogManager;
import com.seldanix.sdk.internal.prefs.PrefStore;

/**
 * FcmHandler - takes the SDK's own push messages and the app's FCM events
 */
public final class FcmHandler {

	static final String MESSAGE_KEY = "seldanix";
	static final String TOKEN_KEY = "fcm_token";
	private final Context context;

	FcmHandler(Context context) {
		this.context = context;
	}

	/**
	 * @return true when the message is the SDK's own and was taken; false leaves it to the app
	 */
	public boolean onMessageReceived(RemoteMessage message) {
		String payload = message.getData().get(MESSAGE_KEY);
		if (payload == null) return false;
		LogManager.info("SeldaNix message received: %s", payload);
		return true;
	}

	public void onNewToken(String token) {
		PrefStore.get(context).putString(TOKEN_KEY, token);
	}

	public void onMessageSent(String messageId) {
		LogManager.info("FCM message %s sent", messageId);
	}

	public void onSendError(String messageId, Exception exception) {
		LogManager.error("FCM message %s not sent", messageId, exception);
	}

	public void onDeletedMessages() {
		LogManager.warn("FCM messages deleted on the server");
	}
}
