/*
 * Copies four text tags out of a MediaMetadataRetriever into public fields, turning absent tags
 * into empty strings so callers need no null checks.
 */
package com.synobex.order.quotes;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; "" for a tag it does not have.
 */
public class TrackMetadata {
	public String title;
	public String artist;
	public String album;
	public String year;

	/** Reads the tags from a retriever that has its data source, and releases it. */
	static TrackMetadata from(MediaMetadataRetriever retriever) throws java.io.IOException {
		try {
			TrackMetadata metadata = new TrackMetadata();
			metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return metadata;
		} finally {
			// The retriever is released whether or not reading succeeds, so after the call it
			// belongs to this method and must not be used again.
			retriever.release();
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
