package com.synobex.order.quotes;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class HttpTrackInfoTask extends TrackInfoTask<String> {

	public HttpTrackInfoTask(InfoTaskHandler handler) {
		super(handler);
	}

	@Override
	Object fetch(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(url, new HashMap<String, String>());
		return TrackMetadata.from(retriever);
	}
}
