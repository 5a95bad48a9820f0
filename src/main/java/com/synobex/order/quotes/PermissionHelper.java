/*
 * Checks and requests WRITE_EXTERNAL_STORAGE through the application instance. The answer to a
 * request arrives in the activity's onRequestPermissionsResult with STORAGE_REQUEST_CODE.
 */
package com.synobex.order.quotes;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The storage permission that saving a photo for the wallpaper needs, and how a wallpaper is set.
 */
public class PermissionHelper {
	/** The request code the photo screens answer in onRequestPermissionsResult. */
	static final int STORAGE_REQUEST_CODE = 2;

	/** Whether a photo goes to the wallpaper through the system's "set as" chooser (always). */
	public static boolean isChooserPreferred() {
		return true;
	}

	/** True while the app may not write to external storage. */
	public static boolean shouldRequestStorage() {
		// Uses the application context, so no activity is needed just to check.
		return ContextCompat.checkSelfPermission(AndromoApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
	}

	public static void requestStorage(Activity activity) {
		// The call is asynchronous: the system shows the prompt and the answer arrives later, so
		// callers must wait for the result callback.
		ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_REQUEST_CODE);
	}
}
