/*
 * Shows the podcast settings screen from an XML resource and lets other code read the chosen play
 * mode without opening it.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings: how a track that is not downloaded yet is played.
 */
public class PodcastPreferences extends PreferenceActivity {
	static final String KEY_PLAY_MODE = "play_mode";

	/**
	 * Reads the stored name from the default shared preferences. STREAM is returned both when
	 * nothing is stored and when the stored text is not a PlayMode name, so callers never see an
	 * exception for a bad value.
	 */
	public static PlayMode getPlayMode(Context context) {
		String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAY_MODE, PlayMode.STREAM.name());
		try {
			return PlayMode.valueOf(mode);
		} catch (IllegalArgumentException e) {
			return PlayMode.STREAM;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}
}
