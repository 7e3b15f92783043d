package com.ixrora.video360editor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This utility class is providing different formats to display a length of time into strings
 */
public class TimeFormatter {
	
	/**
	 * The formatters are shared and SimpleDateFormat is not thread-safe, so format calls must not
	 * run concurrently.
	 */
	private static TimeZone utcTimeZone;
	private static SimpleDateFormat minSecFormat;
	private static SimpleDateFormat minSecMillisFormat;
	private static SimpleDateFormat hourMinSecFormat;
	private static boolean initialized = false;

	public static void initFormatters() {
		
		//PERFORMANCES: initialize only once the way clock are formatted
		
		utcTimeZone = TimeZone.getTimeZone("UTC");
		minSecFormat = new SimpleDateFormat("mm:ss");
		minSecMillisFormat = new SimpleDateFormat("mm:ss.SSS");
		hourMinSecFormat = new SimpleDateFormat("HH:mm:ss.SSS");

		// UTC makes a millisecond count format as elapsed time, without the local offset.
		minSecFormat.setTimeZone(utcTimeZone);
		minSecMillisFormat.setTimeZone(utcTimeZone);
		hourMinSecFormat.setTimeZone(utcTimeZone);
		
		initialized = true;
	}
	
	/**
	 * Minutes wrap at one hour: 3,725,000 ms (1h 2m 5s) prints "02:05".
	 */
	public static String formatMinSec(int millisecond) {
		
		if (!initialized)
			initFormatters();
		
		return minSecFormat.format(new Date(millisecond));
	}

	/**
	 * Milliseconds are padded to three digits: 65,007 ms gives "01:05.007".
	 */
	public static String formatMinSecMillis(int millisecond) {
		
		if (!initialized)
			initFormatters();
		
		return minSecMillisFormat.format(new Date(millisecond));
	}
	
	/**
	 * Hours wrap after 24.
	 */
	public static String formatHourMinSec(int millisecond) {
		
		if (!initialized)
			initFormatters();
		
		return hourMinSecFormat.format(new Date(millisecond));
	}
}
