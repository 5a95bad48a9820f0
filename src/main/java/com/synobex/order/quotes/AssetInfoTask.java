/*
 * Reads the tags of a bundled asset through MediaMetadataRetriever and turns them into
 * TrackMetadata, using the same task flow as the other track info tasks.
 */
package com.synobex.order.quotes;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file bundled in the assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(InfoTaskHandler handler) {
		super(handler);
	}

	public AssetInfoTask(HttpTrackInfoTask.TaskListener listener) {
		super(listener);
	}

	@Override
	Object fetch(AssetFileDescriptor afd) throws Exception {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackMetadata.from(retriever);
		} finally {
			// The descriptor is closed whether or not reading succeeds, so each fetch takes
			// ownership of the one it is given.
			afd.close();
		}
	}
}
