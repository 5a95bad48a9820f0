/*
 * Holds an ordered track list with a current index (-1 for none) and repeat settings, and moves
 * that index for next and previous. PlaylistBuilder creates playlists and fetches RSS feeds
 * synchronously for podcast entries, checking for cancel() as it goes. PlaylistLoader turns a
 * playlist into a JSON file in app-private storage and back. Identity goes by id: isSamePlaylist
 * compares ids only, and isEqualTo also compares the tracks in order.
 */
package com.synobex.order.quotes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a podcast screen, with the track being played and how playback moves on. It is
 * built from the screen's track arrays, where an entry of type "podcast" names a feed whose
 * episodes take its place, and it is saved to and loaded from a JSON file.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	public enum PlaylistKind { MANUAL }

	/** Why playback moves on: the user asked, or the track came to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * build() splits this key on its first slash to derive classNameSuffix and folder.
	 */
	public String id;
	public String title;
	public String description;
	public String category;
	public String author;
	public String imageUrl;
	/** The assets sub-folder of the playlist's bundled tracks. */
	public String folder = "";
	/**
	 * save() does not write this, so a playlist read back by createPlaylist starts Stopped.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	/** The detail screen of the tracks, and the screens' common name part that a screen finds it by. */
	public String activityClassName;
	public String classNameSuffix = "";
	/** When the tracks were built or expanded, in ms since the epoch. */
	public long timestamp;
	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * Always either -1 or a valid index: setCurrentIndex maps anything else to -1, and next() and
	 * previous() only move to valid indexes.
	 */
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	/** The track at the index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Out-of-range input, such as 5 with 3 tracks, clears the current track to -1 instead of
		// throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps a call with -1 from matching when no track is current.
		return index != -1 && index == currentIndex;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Uses AudioItem.isSameItem, so a match depends on that method and not on object
			// identity.
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// An exact string match; among duplicate uris the first one wins.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist, whatever its tracks are now. */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists with null ids are never the same, not even a playlist compared with
		// itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same tracks. With the empty-list fix a playlist without tracks
	 * equals no other, so that a screen hands its tracks to a service that holds none.
	 */
	public boolean isEqualTo(Object other) {
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		// Sizes are compared first so that the loop below can index both lists. Because the flag
		// below is always true, two empty playlists with the same id are unequal.
		if (playlist.size() != size() || (size() == 0 && isEmptyListFixEnabled())) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameItem(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isEmptyListFixEnabled() {
		// A constant true, so the rule for empty playlists in isEqualTo always applies.
		return true;
	}

	/**
	 * Moves to the next track. At the end it starts again only when all tracks repeat; a track that
	 * repeats on its own stays current when it comes to its end. Returns whether there is a track to
	 * play.
	 */
	public boolean next(AdvanceReason reason) {
		// Checked first: with ONE_TRACK a finished track stays current, while a MANUAL advance
		// falls through and moves on just as with OFF.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			// Gives false when no track is current (-1), so nothing is chosen.
			return isValidIndex(currentIndex);
		}
		// From -1 this picks index 0 of a non-empty list. With 3 tracks at index 2 and OFF, it
		// returns false and the index stays 2.
		if (isValidIndex(currentIndex + 1)) {
			currentIndex++;
			return true;
		}
		// size() > 0 keeps an empty list from getting index 0, which would not be valid.
		if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** Moves to the track before, or to the last one from the first when all tracks repeat. */
	public boolean previous() {
		// From index 0 or -1 nothing moves unless ALL_TRACKS wraps to the last track; with OFF the
		// index is left unchanged.
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
			currentIndex = size() - 1;
			return true;
		}
		return false;
	}

	/** Whether the track arrays name a podcast feed, which only the playlist manager can expand. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);
		// Stops at the shorter array, and a podcast entry with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from track arrays. Feeds are fetched on the calling thread (the manager's
	 * worker); cancel() stops between tracks, and build() then gives null, as it does after a feed
	 * that could not be read.
	 */
	public static class PlaylistBuilder {
		enum BuilderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a cancel() from another thread is seen by the loops in addTracks and
		 * addEpisodes. The first addTracks moves PENDING to RUNNING, and only PENDING or RUNNING
		 * can become CANCELLED.
		 */
		private volatile BuilderState state = BuilderState.PENDING;
		private final List<AudioItem> items = new ArrayList<>();
		private String id;
		private String title;
		/**
		 * Becomes the playlist id only when no id was given to the constructor.
		 */
		public String path;
		public PlaylistKind kind = PlaylistKind.MANUAL;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String detailActivityClassName;
		public String description;
		public String category;
		public String author;
		public String imageUrl;

		/** A playlist of the screen, titled as the screen; its id is the path set later. */
		public PlaylistBuilder(Context context) {
			if (context instanceof Activity) {
				// String.valueOf turns a null title into the text "null".
				title = String.valueOf(((Activity) context).getTitle());
			}
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only the first call moves PENDING to RUNNING. After build(), a failure or a cancel,
			// the loop below adds nothing.
			if (state == BuilderState.PENDING) {
				state = BuilderState.RUNNING;
			}
			// The four arrays are read at the same index, so titles, descriptions and types need
			// at least as many entries as files.
			for (int i = 0; i < files.length && state == BuilderState.RUNNING; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
				if (type == AudioItem.TrackType.PODCAST) {
					try {
						addEpisodes(files[i]);
					} catch (IOException | XmlPullParserException e) {
						e.printStackTrace();
						// Ends this call and blocks any later addTracks call. build() then returns
						// null, so one unreadable feed discards the whole playlist.
						state = BuilderState.FAILED;
					}
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			return this;
		}

		/** Adds the episodes of an RSS feed: each item with an enclosure becomes a track. */
		private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
			// Allows 30 s to connect and 60 s between reads. An HTTP error status throws, which
			// marks the build FAILED.
			HttpURLConnection connection = HttpDownloader.openConnection(feedUrl, "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect the encoding from the document itself.
				parser.setInput(in, null);
				String channelTitle = "";
				AudioItem episode = null;
				StringBuilder text = new StringBuilder();
				// The state check lets cancel() stop parsing between events.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == BuilderState.RUNNING; event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						// Text is collected per element: clearing it at every start and end tag
						// keeps a parent's text from mixing with its children's.
						text.setLength(0);
						if ("item".equals(name)) {
							// An episode starts with empty fields and takes as its album the
							// channel title that closed before this item.
							episode = new AudioItem("", "", "", AudioItem.TrackType.FILE);
							episode.album = channelTitle;
						} else if ("enclosure".equals(name) && episode != null) {
							// Null when the enclosure has no url attribute; a later enclosure in
							// the same item replaces an earlier one.
							episode.uri = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.TEXT) {
						text.append(parser.getText());
					} else if (event == XmlPullParser.END_TAG) {
						String value = text.toString().trim();
						if (episode == null) {
							// Outside an item, every closing title sets channelTitle, so a later
							// one replaces an earlier one.
							if ("title".equals(name)) {
								channelTitle = value;
							}
						} else if ("item".equals(name)) {
							// isMissing() decides which finished episodes are dropped.
							if (!episode.isMissing()) {
								items.add(episode);
							}
							episode = null;
						} else if ("title".equals(name)) {
							episode.title = value;
						} else if ("description".equals(name)) {
							episode.description = value;
						} else if ("pubDate".equals(name)) {
							episode.pubDate = value;
						} else if ("author".equals(name)) {
							episode.artist = value;
						} else if ("duration".equals(name)) {
							episode.duration = parseSeconds(value);
						}
						text.setLength(0);
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** "[[h:]m:]s" as seconds; 0 when unreadable. */
		private static int parseSeconds(String text) {
			// Each part multiplies the total so far by 60: 1:02:03 gives (1*60+2)*60+3 = 3723, and
			// 45 gives 45. An empty or non-numeric part, as in "" or "1:xx", gives 0.
			int seconds = 0;
			try {
				for (String part : text.split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		public Playlist build() {
			// A cancelled or failed builder yields no playlist. DONE does not block another
			// build(), which creates a new playlist from the same items.
			if (state == BuilderState.CANCELLED || state == BuilderState.FAILED) {
				return null;
			}
			state = BuilderState.DONE;
			Playlist playlist = new Playlist();
			// The constructor's id wins over path. With neither set, the id is null and owner
			// below becomes the empty string.
			playlist.id = id != null ? id : path;
			playlist.title = title;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.repeatMode = repeatMode;
			playlist.playbackOrder = playbackOrder;
			playlist.activityClassName = detailActivityClassName;
			// The id's first part names the screens ("Podcast_<id>/playlist"), and their assets.
			String owner = playlist.id != null ? playlist.id.split("/")[0] : "";
			// For the id abc/playlist, the suffix and the folder both become abc; an id without a
			// slash is used whole.
			playlist.classNameSuffix = owner;
			playlist.folder = owner;
			// The items are copied, so later changes to the builder's list do not reach this
			// playlist.
			playlist.items.addAll(items);
			playlist.timestamp = System.currentTimeMillis();
			return playlist;
		}

		public boolean isRunning() {
			return state == BuilderState.RUNNING;
		}

		public boolean isPending() {
			return state == BuilderState.PENDING;
		}

		public boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}

		public void cancel() {
			if (state == BuilderState.PENDING || state == BuilderState.RUNNING) {
				state = BuilderState.CANCELLED;
			}
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files. timestamp is the time the playlist
	 * was expanded, which the manager compares with its maximum age.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Public and volatile, so another thread can set CANCELLED to stop load() between reads.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * Set by load() from the file's timestamp key, before any playlist is created.
		 */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// The state is checked after each read, so a cancel makes load() return below
				// without parsing the bytes already read.
				for (int n; (n = in.read(buffer)) != -1 && state == LoaderState.RUNNING; ) {
					bytes.write(buffer, 0, n);
				}
			}
			if (state != LoaderState.RUNNING) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws when the timestamp is absent, which makes the whole file count as
				// unreadable.
				timestamp = json.getLong("timestamp");
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			}
		}

		/** The playlist read by load(). */
		public Playlist createPlaylist(Context context) {
			// Requires a successful load(), because json is null otherwise.
			Playlist p = new Playlist();
			// optString with a null default keeps missing keys null, while folder and
			// classNameSuffix default to the empty string.
			p.id = json.optString("id", null);
			p.title = json.optString("title", null);
			p.description = json.optString("description", null);
			p.category = json.optString("category", null);
			p.author = json.optString("author", null);
			p.imageUrl = json.optString("imageUrl", null);
			p.folder = json.optString("folder");
			p.activityClassName = json.optString("activityClassName", null);
			p.classNameSuffix = json.optString("classNameSuffix");
			p.timestamp = timestamp;
			// A missing repeatMode gives OFF; a present value must be one of RepeatMode's names.
			p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			JSONArray tracks = json.optJSONArray("items");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject t = tracks.optJSONObject(i);
				// Missing track keys become empty strings, and a missing duration becomes 0.
				AudioItem item = new AudioItem(t.optString("uri"), t.optString("title"), t.optString("description"),
						AudioItem.TrackType.fromName(t.optString("trackType")));
				item.pubDate = t.optString("pubDate");
				item.artist = t.optString("artist");
				item.album = t.optString("album");
				item.duration = t.optInt("duration");
				p.items.add(item);
			}
			// Set after the tracks are added, because setCurrentIndex checks against them: a saved
			// 5 with 3 tracks becomes -1.
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			return p;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			// MODE_PRIVATE replaces any existing file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject o = new JSONObject();
				// JSONObject.put with a null value removes the key. Null fields are therefore left
				// out, and they read back as null here or as empty strings for tracks.
				o.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
						.put("category", playlist.category).put("author", playlist.author).put("imageUrl", playlist.imageUrl)
						.put("folder", playlist.folder).put("activityClassName", playlist.activityClassName)
						.put("classNameSuffix", playlist.classNameSuffix).put("timestamp", playlist.timestamp)
						.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("pubDate", item.pubDate).put("artist", item.artist).put("album", item.album)
							.put("duration", item.duration).put("trackType", item.trackType.name()));
				}
				// Written in one piece, only after the whole JSON has been built.
				out.write(o.put("items", tracks).toString().getBytes("UTF-8"));
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
