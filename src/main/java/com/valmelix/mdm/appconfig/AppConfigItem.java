/*
 * Holds one immutable app-session record: the constructor sets all six values once, and the
 * getters only read them back, with no checks or conversion on any of them.
 */
package com.valmelix.mdm.appconfig;

/**
 * One app session as a wrapped app reported it: its length, start, time zone and HTTP traffic.
 */
public class AppConfigItem {
	private final int
		id;
	private final String
		packageName;
	private final int
		sessionDurationSecs;
	/**
	 * Kept as the string it was given; nothing here parses it or checks its format.
	 */
	private final String
		sessionStartTimeStr;
	/**
	 * A signed offset in minutes; nothing here combines it with the start string.
	 */
	private final int
		timezoneOffsetMins;
	/**
	 * Held as an int, so counts above Integer.MAX_VALUE bytes cannot be stored here.
	 */
	private final int
		httpTrafficBytes;

	public AppConfigItem(int id, String packageName, int sessionDurationSecs, String sessionStartTimeStr,
			int timezoneOffsetMins, int httpTrafficBytes) {
		this.id = id;
		this.packageName = packageName;
		this.sessionDurationSecs = sessionDurationSecs;
		this.sessionStartTimeStr = sessionStartTimeStr;
		this.timezoneOffsetMins = timezoneOffsetMins;
		this.httpTrafficBytes = httpTrafficBytes;
	}

	public int getId() {
		return id;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getSessionDurationSecs() {
		return sessionDurationSecs;
	}

	public String getSessionStartTimeStr() {
		return sessionStartTimeStr;
	}

	public int getTimezoneOffsetMins() {
		return timezoneOffsetMins;
	}

	public int getHttpTrafficBytes() {
		return httpTrafficBytes;
	}
}
