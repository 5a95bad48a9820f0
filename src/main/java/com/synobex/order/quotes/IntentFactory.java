/*
 * Two static uri helpers: one passes uris through unchanged, and the other turns intent: links
 * into a plain uri.
 */
package com.synobex.order.quotes;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the uris that links hand to other apps.
 */
public class IntentFactory {

	/** The uri to put into the intent for a link of the given kind. */
	public static Uri prepareUri(Uri uri, int code) {
		// Gives back the same uri for every code.
		return uri;
	}

	/** The uri to open outside the app: an intent: link's browser fallback, else the link itself. */
	public static Uri toExternalUri(Uri uri) throws URISyntaxException {
		if ("intent".equals(uri.getScheme())) {
			Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
			String fallbackUrl = intent.getStringExtra("browser_fallback_url");
			// Without a fallback extra, the intent's data uri is used, and that is null when the
			// link has none.
			return fallbackUrl != null ? Uri.parse(fallbackUrl) : intent.getData();
		}
		return uri;
	}
}
