/*
 * Static helpers that turn raw counts into display text: times go through one shared
 * hour/minute/second split, and sizes go through the platform's short file size formatter.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public class FormatUtils {

	/** A position in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatPosition(int millis) {
		// Negative positions show as 0:00, and millis are cut to whole seconds, so 1999 ms gives
		// 0:01.
		return formatDuration(Math.max(millis, 0) / 1000);
	}

	/** A length in seconds as "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatDuration(int seconds) {
		// 3725 s gives h=1, m=2, s=5, which prints 1:02:05; 125 s gives h=0 and prints 2:05.
		int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
	}

	/** format takes the bytes done and the total, each as a size text. */
	public static String formatDownloadProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
	}

	/** format takes the bytes done as a size text. */
	public static String formatDownloadedBytes(Context context, long done, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, done));
	}

	/** Bytes in the units of a download progress bar (KiB), which keeps large files within an int. */
	public static int bytesToProgress(long bytes) {
		// The division truncates, so 1,500,000 bytes give 1464.
		return (int) (bytes / 1024);
	}
}
