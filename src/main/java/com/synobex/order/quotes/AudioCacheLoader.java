/*
 * Worker service that loads a saved cache file on its own thread and reports back by local
 * broadcast. Only a complete, uncancelled read is registered with AudioCacheService. The caller's
 * MERGE_AND_DELETE flag is echoed so the receiver knows what to do with the result.
 */
package com.synobex.order.quotes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a download-cache file into a map, registers it with AudioCacheService under the file's
 * name and answers LOADED, FILE_NOT_FOUND, CANCELLED (when destroyed mid-way) or ERROR, each with
 * the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.synobex.order.quotes.AudioCacheLoader.broadcast.";
	/**
	 * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		// Starts empty each time, so a failed read never registers a partial map.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (InputStream in = openFileInput(filename)) {
			map.read(in);
			// A destroy during the read turns a finished read into CANCELLED, and the map is
			// thrown away.
			result = destroyed ? "CANCELLED" : "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// Only LOADED registers; for FILE_NOT_FOUND, ERROR (including a file of another format
		// version) and CANCELLED the reply is sent without a map.
		if ("LOADED".equals(result)) {
			AudioCacheService.registerCache(filename, map);
		}
		Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		reply.putExtra(AudioCacheService.BroadcastNotification.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.BroadcastNotification.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
