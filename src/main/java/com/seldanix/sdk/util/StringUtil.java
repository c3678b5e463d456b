package com.seldanix.sdk.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Normalizes a value read from the manifest: surrounding white space goes
	 */
	public static String normalize(String value) {
		return value.trim();
	}
}
