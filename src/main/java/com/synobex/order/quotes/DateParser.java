/*
 * Turns feed date text into a Date by trying a fixed list of patterns in order, and formats the
 * app's own timestamps and relative times.
 */
package com.synobex.order.quotes;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of feeds and tracks (RFC 822, ISO 8601, plain dates and years), and writes the
 * app's own timestamps, which sort as text in time order.
 */
public class DateParser {
	private static final String NOW_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String[] FORMATS = {
			"EEE, d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm Z",
			"d MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss",
			NOW_FORMAT,
			"yyyy-MM-dd",
			"yyyy" };

	private static SimpleDateFormat utcFormat(String pattern) {
		// Locale.US keeps day and month names in English on any device, patterns without a zone
		// are read as UTC, and strict parsing rejects out-of-range fields instead of rolling them
		// over.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}

	/** The date, or null when the text is in none of the known forms. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		// The first pattern that parses wins, so fuller forms come before shorter ones, and a bare
		// year reaches the last pattern only after every fuller form has failed. A new format is
		// built on each try, so no SimpleDateFormat is shared between threads.
		for (String pattern : FORMATS) {
			try {
				return utcFormat(pattern).parse(trimmed);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	/** Now, in UTC, as text that sorts in time order and that parse reads back. */
	public static String getCurrentDate() {
		return utcFormat(NOW_FORMAT).format(new Date());
	}

	/** The date as text relative to now, such as "5 minutes ago". */
	public static String format(Date date, Date now) {
		// The span is rounded to whole minutes, and a date later than now reads as a future span.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
