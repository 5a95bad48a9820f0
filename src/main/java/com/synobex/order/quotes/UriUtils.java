/*
 * Classifies a Uri by its scheme and prepares URLs for display: tel numbers lose their separators,
 * and long URLs are decoded and shortened.
 */
package com.synobex.order.quotes;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Tells what kind of link a uri is, and how to show it in a message.
 */
public class UriUtils {
	private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");
	private static final int MAX_DISPLAY_LENGTH = 60;

	/** An in-app link, opened by IntentUtils.openAppUri. */
	public static boolean isAppUri(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/** tel://555 12 34 as tel:5551234. */
	public static Uri getPhoneUri(Uri uri) {
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}

	/** A uri that the web view loads itself. */
	public static boolean isInternalUri(Uri uri) {
		// The scheme is lowercased before the lookup, so HTTP and Http count as internal. A uri
		// without a scheme never does.
		return uri.getScheme() != null && WEB_SCHEMES.contains(uri.getScheme().toLowerCase());
	}

	public static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	public static String formatUrlForDisplay(String url) {
		// Longer URLs keep their first 59 characters plus an ellipsis, so a 75-character URL shows
		// as exactly 60.
		return url.length() > MAX_DISPLAY_LENGTH ? url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026" : url;
	}
}
