/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent opens the
 * audio through open, picks the target folder and media-store flags from the type, and writes the
 * audio and its row in the order the Android version needs. It then makes that row the default for
 * the type. Any IOException or RuntimeException is caught, so such a failure still ends in one
 * local broadcast.
 */
package com.synobex.order.quotes;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE): the track's audio
 * (bundled in AUDIO_FOLDER of the assets, cached, or remote) is copied to the public folder of
 * that kind through the media store (by its file path before Android 10) and made the default.
 * Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.synobex.order.quotes.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A type other than alarm or notification goes to the ringtones folder. A type that is
		// none of the three also leaves all three IS_ flags false.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless a media-store row was made and set as the default. A null item fails
		// with a NullPointerException inside the try and lands here too.
		String result = "ERROR";
		try (InputStream in = open(item, folder)) {
			String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// An asset keeps the last segment of its path, so sounds/bell.mp3 is saved as
			// bell.mp3. Other sources get a name guessed from the URL.
			String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store writes the file itself, into the folder of that kind.
				String mime = URLConnection.guessContentTypeFromName(name);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null && mime.startsWith("audio/") ? mime : "audio/mpeg");
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					copy(in, getContentResolver().openOutputStream(uri));
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				dir.mkdirs();
				File file = new File(dir, name);
				// Before Android 10 the file is written first, and the row is inserted afterwards,
				// pointing at that file's path through DATA.
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Closes the output stream even when a read or write fails. The input stays open, since the
	 * caller's try-with-resources owns it.
	 */
	private static void copy(InputStream in, OutputStream to) throws IOException {
		try (OutputStream out = to) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// A cached copy is used only while the cache map knows the URL and the file is still on
		// disk. Otherwise the audio is fetched again.
		if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
			return new FileInputStream(cache.getFilePath(item.uri));
		}
		HttpURLConnection connection = HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000);
		return connection.getInputStream();
	}
}
