/*
 * Turns a stored "yyyy-MM-dd HH:mm:ss" time into Chinese text for how long ago it was.
 */
package com.peldevex.housetransfer.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * "2013-05-01 10:00:00" → 刚刚, N分钟前, N小时前, N天前, or the date itself once a month has
	 * passed.
	 */
	public static String relativeToNow(String dateTime) throws ParseException {
		if (dateTime == null) {
			throw new ParseException("null", 0);
		}
		Date date = new SimpleDateFormat(DATE_TIME_FORMAT).parse(dateTime);
		// Whole minutes, rounded down: 90 minutes gives 1小时前 and 3000 gives 2天前; a time in the
		// future is negative and shows as 刚刚.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		} else if (minutes < 30 * 24 * 60) {
			return minutes / (24 * 60) + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
