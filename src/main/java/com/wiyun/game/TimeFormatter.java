package com.wiyun.game;

import android.content.Context;
import android.text.format.DateUtils;

/** Dates and times as the SDK's screens show them. */
public class TimeFormatter {
	/**
	 * time is in milliseconds since the epoch. It is shown with date, year and time in the
	 * device's format.
	 */
	public static String formatTime(Context context, long time) {
		return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
				| DateUtils.FORMAT_SHOW_TIME);
	}
}
