/*
 * Holds one track's cache record as plain public fields, with a state enum whose display text
 * comes from a string array; copy gives a separate record with the same four values.
 */
package com.synobex.order.quotes;

import android.content.Context;

/**
 * A track's entry in the download cache: its file in the cache folder, whether the file is there,
 * its state and its resume position (priority, ms).
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

		public String getDisplayText(Context context) {
			// The array is indexed by ordinal, so cache_state_texts must hold one text per
			// constant in this declaration order; adding or reordering a constant shifts every
			// text after it.
			return context.getResources().getStringArray(R.array.cache_state_texts)[ordinal()];
		}
	}

	/** The file's name in the cache folder. */
	public String fileName = "";
	public boolean downloaded;
	public CacheState status = CacheState.NONE;
	/**
	 * -1 means no resume position is saved, which is what CacheManager.getPriority reports.
	 */
	public int priority = -1;

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.downloaded = downloaded;
		item.status = status;
		item.priority = priority;
		return item;
	}
}
