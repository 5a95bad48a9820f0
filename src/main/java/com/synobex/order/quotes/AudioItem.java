/*
 * One playlist track with its display fields and its source type. The type and the form of the uri
 * decide whether it can be downloaded, played locally or is missing. It travels between components
 * as a Parcelable, and the shared empty item stands in where no track is loaded.
 */
package com.synobex.order.quotes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a remote audio file, a file bundled in the assets, a live stream, or a
 * podcast feed that the playlist manager expands into its episodes.
 */
public class AudioItem implements Parcelable {

	/**
	 * Names are stored by name(): in parcels and in track_types arrays, where fromName reads them
	 * back.
	 */
	public enum TrackType {
		FILE,
		ASSET,
		LIVE_STREAM,
		PODCAST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The type an entry of a track_types array names; a plain file when it names none. */
		static TrackType fromName(String name) {
			try {
				// Spacing and case are ignored, so " podcast " gives PODCAST. A null or unknown
				// name throws, and the catch turns that into FILE.
				return valueOf(name.trim().toUpperCase(Locale.US));
			} catch (RuntimeException e) {
				return FILE;
			}
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public String pubDate = "";
	public String artist = "";
	public String album = "";
	/** In seconds; 0 when unknown. */
	public int duration;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** A remote file that can be saved in the download cache. */
	public boolean isDownloadable() {
		// Only plain FILE tracks with an HTTP or HTTPS uri qualify, so streams, podcasts and
		// assets are never downloaded.
		return trackType == TrackType.FILE && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Played from this device (a bundled asset or a local file), never from the network. */
	public boolean hasLocalFile() {
		// An asset counts whatever its uri, and otherwise a file: uri or an absolute path such as
		// /sdcard/a.mp3 counts.
		return trackType == TrackType.ASSET || (uri != null && (uri.startsWith("file:") || uri.startsWith("/")));
	}

	/** Names no source at all. */
	public boolean isMissing() {
		return uri == null || uri.length() == 0;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isSameItem(AudioItem other) {
		// Only the uri and title are compared; date, artist and duration may differ.
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same, while a null and an item do not.
		return a == b || (a != null && a.isSameItem(b));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order must match the read order in CREATOR exactly.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(pubDate);
		out.writeString(artist);
		out.writeString(album);
		out.writeInt(duration);
		out.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is not yet read, so it is filled in last below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.pubDate = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.duration = in.readInt();
			// The name written by writeToParcel, so valueOf finds it.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
