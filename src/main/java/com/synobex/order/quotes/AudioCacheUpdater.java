/*
 * Worker service that records one finished download in a cache file, working in the foreground. It
 * uses the map registered under that file name when there is one, so the in-memory copy changes
 * too. Otherwise it reads the file into a fresh map, or starts an empty one when the file does not
 * exist yet. It then marks the KEY entry and saves the whole map back. On SAVED the reply carries
 * all of the request's extras plus KEY; other replies carry only KEY.
 */
package com.synobex.order.quotes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED): the
 * entry KEY is marked cached and DOWNLOADED with the file of PATH, and the file is saved. Answers
 * SAVED (with the request's extras, for autoplay), CANCELLED (no cache file given) or ERROR,
 * each with KEY.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String BROADCAST = "com.synobex.order.quotes.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
		String filename = intent.getStringExtra(AudioCacheService.BroadcastNotification.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.BroadcastNotification.EXTRA_KEY);
		String path = intent.getStringExtra(AudioCacheService.BroadcastNotification.EXTRA_PATH);
		String result = "CANCELLED";
		// A null or empty cache file name means nothing to update, so the reply is CANCELLED.
		if (filename != null && filename.length() > 0) {
			try {
				// A registered map is changed in place, so screens holding it see the new state
				// without reloading.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					// Not registered, so the file is loaded into a private map that is dropped
					// after the write.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					try (InputStream in = openFileInput(filename)) {
						map.read(in);
					} catch (FileNotFoundException e) {
						// a new cache file
					}
				}
				// Only the last part of the path is kept, because the map joins names to its
				// download folder.
				map.setFilename(key, new File(path).getName());
				map.setCached(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				// The whole map is rewritten, including entries this update did not touch.
				try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					map.write(out);
				}
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		stopForeground(true);
		Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies the request's extras first, and KEY is then set, so the reply always
		// carries KEY.
		if ("SAVED".equals(result)) {
			reply.putExtras(intent);
		}
		reply.putExtra(AudioCacheService.BroadcastNotification.EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
