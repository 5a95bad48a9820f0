/*
 * Answers three yes-or-no questions from the current external-storage state and the active
 * network. Nothing is cached, so each call reads the state afresh.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the download cache's storage and the network can be used.
 */
public class StorageUtils {

	/** External storage is mounted for reading and writing. */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** External storage can at least be read, so cached files can be checked and played. */
	public static boolean isStorageAvailable() {
		return isExternalStorageAvailable() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads may go on by themselves: storage is writable and a network is connected. */
	public static boolean isAutoDownloadEnabled() {
		ConnectivityManager cm = (ConnectivityManager) AndromoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline, so the check
		// returns false instead of dereferencing null.
		NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
		return isExternalStorageAvailable() && network != null && network.isConnected();
	}
}
