/*
 * Static helpers that build and start intents for in-app screens, SMS, web links and email, and
 * that read the wallpaper restriction.
 */
package com.synobex.order.quotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;

/**
 * Starts the intents that links, emails and in-app links need.
 */
public class IntentUtils {

	/**
	 * Opens an in-app link andromo://Screen/page.html: the screen named by the host, on the asset
	 * page named by the path. Returns false when there is no such screen.
	 */
	public static boolean openAppUri(Activity activity, Uri uri) {
		try {
			// The class name is the app's package name plus the host: for host Screen it is
			// <package>.Screen. A missing class throws, which gives false.
			Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + uri.getHost()));
			if (!TextUtils.isEmpty(uri.getPath())) {
				intent.putExtra("com.synobex.order.quotes.NAVIGATION_PAGE", uri.getPath());
			}
			activity.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** An sms: or smsto: link as a SENDTO intent, with its body= text as the message. */
	public static Intent createSmsIntent(Uri uri, String scheme) {
		// The limit of 2 keeps any later ?body= inside the message: smsto:555?body=Hi gives the
		// number 555 and the body Hi.
		String[] parts = uri.getSchemeSpecificPart().split("\\?body=", 2);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, parts[0], null));
		if (parts.length > 1) {
			intent.putExtra("sms_body", parts[1]);
		}
		return intent;
	}

	/** Views the url in another app; throws ActivityNotFoundException when none can. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that is not an activity requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void sendEmail(Context context, String address, String subject, String text) {
		// A bare mailto: uri with SENDTO limits the choice to apps that handle mailto. The address
		// is passed in the extra, not in the uri.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** True where the user may not set the wallpaper (a restriction on the device's user). */
	public static boolean isWallpaperDisabled() {
		UserManager userManager = (UserManager) AndromoApplication.getInstance().getSystemService(Context.USER_SERVICE);
		// The version check comes first because this restriction exists only from Android N;
		// earlier versions always give false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && userManager.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
	}
}
