package com.synobex.order.quotes;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import java.util.Arrays;

/**
 * Looks screens up in the app's list of screens (R.array.home_classes): the index of a screen
 * and the title of the screen at an index.
 */
public class ThemeHelper {

	/** The index of the calling screen, or -1. */
	public static int getActivityIndex(Context context) {
		return getActivityIndex(context, context.getClass().getName());
	}

	/** The index of the named screen class, or -1. */
	public static int getActivityIndex(Context context, String className) {
		return Arrays.asList(context.getResources().getStringArray(R.array.home_classes)).indexOf(className);
	}

	/** The title of the screen at the index; the app's name for -1 or an unknown screen. */
	public static String getActivityName(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.home_classes);
		if (index >= 0 && index < classNames.length) {
			try {
				PackageManager packageManager = context.getPackageManager();
				return packageManager.getActivityInfo(new ComponentName(context, classNames[index]), 0).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// not a screen: fall back to the app's name
			}
		}
		return context.getString(R.string.app_name);
	}

	public static Intent createIntent(Context context, Class<?> cls) {
		return new Intent(context, cls);
	}

	/** The app's feed type setting (R.integer.feed_type). */
	public static int getFeedType(Context context) {
		return context.getResources().getInteger(R.integer.feed_type);
	}
}
