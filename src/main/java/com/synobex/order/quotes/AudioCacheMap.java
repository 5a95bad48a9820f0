/*
 * Least-recently-used map from track uri to CacheItem, holding download state, file name, status
 * and priority for each track. The LinkedHashMap is in access order, so every get or put moves an
 * entry to the newest end. Past maxEntries the eldest entry is dropped, its file is deleted, and
 * removeListener is told. Status changes notify statusListener outside the lock. The map saves to
 * and loads from a small versioned binary format, keeping entries in recency order, which the
 * loader, saver and updater services use.
 */
package com.synobex.order.quotes;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries by track uri, least recently used first. Past maxEntries the
 * oldest entry goes, and its downloaded file with it. Screens' worker threads and the service
 * use it at once, so every access is synchronized.
 */
public class AudioCacheMap {

	public interface RemoveListener {
		void onRemoved(String uri, String path, boolean deleted);
	}

	/**
	 * With maxEntries 0, each put leaves a size of 1, and the eldest entry, which is that same new
	 * entry, is removed at once. So this map stays empty: getStatus answers NONE and getPriority
	 * answers -1.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	private static final int FORMAT_VERSION = 1;

	public CacheManager.StatusListener statusListener;
	public RemoveListener removeListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int maxEntries, RemoveListener removeListener) {
		this.removeListener = removeListener;
		// The third argument true makes iteration order least recently accessed first, which
		// removeEldestEntry and write rely on.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after every put. For example, with maxEntries 50, the 51st distinct uri
				// evicts the least recently used one.
				if (size() <= maxEntries) {
					return false;
				}
				// Only a downloaded entry has a file to delete, but the entry itself is removed
				// either way once the map is over the limit.
				if (eldest.getValue().downloaded) {
					String path = pathOf(eldest.getValue());
					boolean deleted = new File(path).delete();
					if (AudioCacheMap.this.removeListener != null) {
						AudioCacheMap.this.removeListener.onRemoved(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Callers hold the lock. A missing uri gets a new default item, which can trigger an eviction
	 * of another entry.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri) {
		// get counts as an access, so asking about a uri also marks it recently used; contains
		// does not.
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	public synchronized void setCached(String uri, boolean cached) {
		entry(uri).downloaded = cached;
	}

	public synchronized CacheItem.CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.status : CacheItem.CacheState.NONE;
	}

	/**
	 * The lock covers only the map update, so the listener runs without holding it.
	 */
	public void setStatus(String uri, CacheItem.CacheState status) {
		synchronized (this) {
			entry(uri).status = status;
		}
		// Read once into a local, so a listener cleared on another thread is not called halfway.
		CacheManager.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	public synchronized int getPriority(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.priority : -1;
	}

	public synchronized void setPriority(String uri, int priority) {
		entry(uri).priority = priority;
	}

	public void setPriorityAndStatus(String uri, int priority, CacheItem.CacheState status) {
		setPriority(uri, priority);
		setStatus(uri, status);
	}

	/** The download folder: the app's podcast folder on external storage. */
	public String getDirectory() {
		File dir = AndromoApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
		return dir != null ? dir.getPath() : "";
	}

	/** A file name for the uri, kept apart from other uris' files of the same name. */
	public String createFilename(String uri) {
		// The hash prefix separates uris whose guessed names match. toHexString treats a negative
		// hash as unsigned, so it gives eight hex digits.
		return Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
	}

	public synchronized void setFilename(String uri, String name) {
		entry(uri).fileName = name;
	}

	public synchronized String getFileName(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.fileName : "";
	}

	/** The full path of the uri's file, "" when it has none. */
	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? pathOf(item) : "";
	}

	private String pathOf(CacheItem item) {
		// A relative file name is joined to the current download folder, so stored names stay
		// valid if that folder's path is built afresh.
		return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
	}

	/** A copy of the uri's entry, or an empty one. */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.copy() : CacheItem.empty();
	}

	/** Takes over the other map's entries, which are the newer ones. */
	public void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		// Snapshots the other map under its own lock, then writes under this lock, so both locks
		// are never held at once.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		// Entries are put in the other map's order, from eldest to newest, so the merged ones end
		// up most recent; puts past maxEntries evict this map's oldest.
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : entries) {
				items.put(e.getKey(), e.getValue().copy());
			}
		}
	}

	public synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		// Format: version int, count int, then per entry the uri, file name, downloaded flag,
		// status name and priority.
		out.writeInt(FORMAT_VERSION);
		out.writeInt(items.size());
		// Iterating does not change the access order, and entries are written eldest first.
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.fileName);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.status.name());
			out.writeInt(item.priority);
		}
		out.flush();
	}

	public synchronized void read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		if (in.readInt() != FORMAT_VERSION) {
			throw new IOException("Unknown cache file format");
		}
		// The count comes from the file, and a short file ends in an EOFException, which is an
		// IOException.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = new CacheItem();
			String uri = in.readUTF();
			item.fileName = in.readUTF();
			item.downloaded = in.readBoolean();
			try {
				item.status = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown cache state", e);
			}
			item.priority = in.readInt();
			// Entries are added to those already present, and reinsertion in file order restores
			// the saved recency order.
			items.put(uri, item);
		}
	}
}
