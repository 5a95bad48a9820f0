/*
 * Reads the tags of a remote track by pointing MediaMetadataRetriever at its URL and wrapping the
 * result with TrackMetadata.from. The base TrackInfoTask delivers the result.
 */
package com.synobex.order.quotes;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class HttpTrackInfoTask extends TrackInfoTask<String> {

	/** Told when the fetch starts and given a stream's status, or ShoutcastInfo.empty(). */
	public interface TaskListener {
		void taskStarted();

		void taskFinished(ShoutcastInfo result);
	}

	public HttpTrackInfoTask(InfoTaskHandler handler) {
		super(handler);
	}

	public HttpTrackInfoTask(HttpTrackInfoTask.TaskListener listener) {
		super(listener);
	}

	@Override
	Object fetch(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// The overload that takes a header map is the one that accepts remote URLs; the map here
		// is empty.
		retriever.setDataSource(url, new HashMap<String, String>());
		return TrackMetadata.from(retriever);
	}
}
