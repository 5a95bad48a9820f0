/*
 * Worker service that writes the map registered under a file name into the app's private file of
 * that name, shown as a foreground notification while it works. It reports SAVED, ERROR or
 * CANCELLED by local broadcast. The savingNotification helper is shared with AudioCacheUpdater.
 */
package com.synobex.order.quotes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file, in the foreground while it works,
 * and answers SAVED, CANCELLED (no map registered) or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.synobex.order.quotes.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of the cache's helper services while they write a cache file. */
	static android.app.Notification savingNotification(android.content.Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Foreground from the start of the work, so the write is not cut short with the app in the
		// background.
		startForeground(R.id.audio_cache_save_notification, savingNotification(this));
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Stays CANCELLED when no map is registered under the name, and then no file is touched.
		String result = "CANCELLED";
		if (map != null) {
			// MODE_PRIVATE replaces the file's previous contents.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.write(out);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		// true removes the notification once the write is over, whatever the result.
		stopForeground(true);
		Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
