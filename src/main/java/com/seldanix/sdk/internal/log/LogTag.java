package com.seldanix.sdk.internal.log;

/**
 * LogTag - a named tag that handlers log a record under
 */
public final class LogTag {

	public final String name;

	public LogTag(String name) {
		this.name = name;
	}
}
