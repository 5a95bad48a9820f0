/*
 * Lets the track list ask the cache for a track's state and resume position by its URI, and lets
 * listeners hear when a track's state changes.
 */
package com.synobex.order.quotes;

/**
 * What the track list asks of the download cache: a track's state and its resume position.
 */
public interface CacheManager {

	CacheItem.CacheState getStatus(String uri);

	/** The track's saved resume position in ms, -1 when none. */
	int getPriority(String uri);

	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}
}
