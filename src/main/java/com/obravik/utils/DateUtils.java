package com.obravik.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * The day heading of a tee time page, e.g. "Wednesday, December 16, 2026".
	 */
	public static String dateToDay(Date date) {
		return dateToStringFormatted(date, "EEEE, MMMM d, yyyy");
	}

	public static String dateToStringFormatted(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
