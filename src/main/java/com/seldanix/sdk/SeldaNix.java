package com.seldanix.sdk;

import android.content.Context;

import com.seldanix.sdk.internal.log.LogManager;

/**
 * SeldaNix - the SDK's entry point
 */
public final class SeldaNix {

	private static FcmHandler fcmHandler;

	private SeldaNix() {
	}

	/**
	 * Starts the SDK's logging on first use and gives the SDK's FCM handler
	 */
	public static synchronized FcmHandler getFcmHandler(Context context) {
		if (fcmHandler == null) {
			Context appContext = context.getApplicationContext();
			LogManager.init(appContext);
			fcmHandler = new FcmHandler(appContext);
		}
		return fcmHandler;
	}
}
