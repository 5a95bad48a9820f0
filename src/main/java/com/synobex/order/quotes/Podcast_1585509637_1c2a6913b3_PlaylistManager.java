/*
 * Loads a saved playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves a playlist back, taking one queued intent at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus both in a field and in shared preferences, so
 * the static status helpers can check progress from any context without the service. Results go
 * out as local broadcasts carrying the filename, the playlist id or the status name. EXPAND and
 * SAVE read the loaded or expanded playlist from a static field. CANCEL takes effect as soon as it
 * arrives.
 */
package com.synobex.order.quotes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1585509637_1c2a6913b3_PlaylistManager extends IntentService
{
	/**
	 * The start of this manager's actions and broadcasts, with its trailing dot. getActionPrefix
	 * returns it for the play intent's PLAYLIST_MANAGER_PREFIX, under which AudioService waits for
	 * PLAYLIST_LOADED; the status is stored under PREFS_NAME and read through readStatus.
	 */
	private static final String BC_PREF_PREFIX =
		"com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.";

	/**
	 * Shared-preferences file that holds the last status; it is the action prefix without its
	 * trailing dot.
	 */
	private static final String PREFS_NAME =
		"com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager";

	public static final String ACTION_LOAD =
		"com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.action.CANCEL";

	public static final String BCIND_PLAYLIST_LOADED =
		"com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BCIND_PLAYLIST_NOT_LOADED =
		"com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCIND_PLAYLIST_EXPANDED =
		"com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BCIND_PLAYLIST_SAVED =
		"com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BCIND_ERROR =
		"com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS =
		"com.synobex.order.quotes.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
		"com.synobex.order.quotes.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		"com.synobex.order.quotes.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.synobex.order.quotes.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		"com.synobex.order.quotes.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.synobex.order.quotes.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.synobex.order.quotes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.synobex.order.quotes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.synobex.order.quotes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key inside PREFS_NAME under which the PlaylistStatus name is stored.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * These hold the loader and builder of the job in progress. They are volatile because
	 * onStartCommand and onDestroy run on the main thread and cancel them while the worker thread
	 * is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set on the main thread by a CANCEL intent. The worker reads it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it stays available across service instances within the process. broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Podcast_1585509637_1c2a6913b3_PlaylistManager()
	{
		super("Podcast_1585509637_1c2a6913b3_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Status checks read the persisted value, not the field. They work from any component that has
	 * a context, and they reflect the last setStatus even after the service has finished.
	 */
	static boolean isExpanding(final ContextWrapper cWrapper)
	{
		PlaylistStatus currStatus = readStatus(cWrapper);
		return currStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cWrapper)
	{
		PlaylistStatus currStatus = readStatus(cWrapper);
		return currStatus == PlaylistStatus.LOADING
			|| currStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cWrapper)
	{
		PlaylistStatus currStatus = readStatus(cWrapper);
		return currStatus == PlaylistStatus.SAVING
			|| currStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it turns the stored name back
	 * into the enum.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cWrapper.getSharedPreferences(
			PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(
				PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return BC_PREF_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currPlaylist)
	{
		currentPlaylist = currPlaylist;
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit. An
	 * intent that lacks this extra gets the one-day default instead.
	 */
	static Intent buildLoadIntent(Context ctxt, String playlistFilename)
	{
		Intent loadIntent = new Intent(
			ACTION_LOAD, null, ctxt, Podcast_1585509637_1c2a6913b3_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		long maxAge = 0L;
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return loadIntent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because the broadcast helpers use it on the worker thread for every result.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Saving also goes through the loader, so the loader is left running while the status is
		// SAVING. The builder is cancelled in any state.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent,
	                          final int flags, final int startId)
	{
		// CANCEL is acted on here, on the main thread, because onHandleIntent runs queued intents
		// one at a time and would reach it only after the current job ends. Here it sets the flag,
		// cancels the loader and builder, and asks the service to stop. The intent still goes to
		// super, and onHandleIntent later ignores it.
		if (intent != null
			&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelRequested = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (builder != null)
			{
				builder.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filenameData =
					intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);

				if (filenameData != null && !"".equals(filenameData))
				{
					Playlist playlist = loadPlaylist(
						filenameData, maxAgeMillisecs);
					// Cancellation is checked after loading. A cancelled load therefore reports
					// CANCELLED_LOADING through an error broadcast even if a playlist was read.
					if (cancelRequested  // Cancelled?
						|| (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filenameData, null);
					}
					else
					{
						if (playlist != null)
						{
							broadcastLoaded(playlist, filenameData);
						}
						else
						{
							// Reached with no playlist and no cancel. The status carries the
							// reason set in loadPlaylist, such as STALE or NOT_FOUND, or it stays
							// LOADING when the loader reported failure.
							Intent retIntent = new Intent();
							retIntent.setAction(BCIND_PLAYLIST_NOT_LOADED);
							retIntent.addCategory(Intent.CATEGORY_DEFAULT);
							retIntent.putExtra(EXTRA_STATUS, status.name());
							retIntent.putExtra(EXTRA_FILENAME, filenameData);
							broadcastManager.sendBroadcast(retIntent);
						}
					}  // End:  "Not cancelled", process.
				}
				else
				{
					// ERROR: Missing or invalid filename data
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filenameData, null);
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so that the whole expansion works on one playlist even if
				// the static field changes meanwhile.
				final Playlist currPlaylist = currentPlaylist;
				if (currPlaylist != null)
				{
					String playlistId = currPlaylist.id;

					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filenameData =
						intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off. A null filename passes this check and
					// then makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filenameData)
						&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// A cancel that arrived earlier skips building and reports CANCELLED_EXPANDING
					// with the current playlist's id.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currPlaylist.id);
					}
					else if (currPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder takes the current playlist's id and title and copies its
							// description, category, author and image URL, so only the tracks come
							// from resources.
							builder = new Playlist.PlaylistBuilder(
								currPlaylist.id, currPlaylist.title);
							if (builder != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descriptionsResId);
								String[] audioTypes = res.getStringArray(trackTypesResId);
								builder.description = currPlaylist.description;
								builder.category = currPlaylist.category;
								builder.author = currPlaylist.author;
								builder.imageUrl = currPlaylist.imageUrl;
								playlist = builder.addTracks(files, titles, descrs, audioTypes).build();
							}
						}
					}

					// This catches a cancel that arrived while tracks were being added. In that
					// case the built playlist is neither broadcast nor stored.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							// broadcastExpanded replaces currentPlaylist with the expanded
							// playlist, and the optional save then writes that same playlist to
							// filenameData.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(currPlaylist);
							if (playlist != null)
							{
								broadcastExpanded(playlist);
							}
							if (saveAfterExpand)
							{
								savePlaylist(playlist, filenameData);
							}
						}
						else
						{
							// ERROR: Unable to create expanded playlist
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}  // End:  if (builder != null && builder.isCancelled())  // Cancelled?

				}
				else
				{
					// ERROR: Cannot expand, missing current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds, whether it was loaded or expanded.
				// savePlaylist rejects a null playlist or filename and then sets SAVING again.
				setStatus(PlaylistStatus.SAVING);

				final Playlist currentPlaylistData = currentPlaylist;
				final String filenameData =
					intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylistData, filenameData);

			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	private void broadcastLoaded(Playlist playlist, final String filename)
	{
		if (playlist != null)
		{
			Intent retIntent = new Intent();
			retIntent.setAction(BCIND_PLAYLIST_LOADED);
			retIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers of PLAYLIST_LOADED can fetch the
			// playlist through getCurrentPlaylist.
			currentPlaylist = playlist;
			retIntent.putExtra(EXTRA_FILENAME, filename);
			retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(retIntent);
		}
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent retIntent = new Intent();
			retIntent.setAction(BCIND_PLAYLIST_EXPANDED);
			retIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(retIntent);
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent loading does not count
				// towards the playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					// Cancelled or failed, nothing to return.
				}
				else
				{
					// Age is measured from the loader's timestamp. With the one-day default of
					// 86,400,000 ms, a playlist that is 90,000,000 ms old is STALE and null is
					// returned. A timestamp later than now gives a negative age, which is also
					// STALE. A max age of 0 skips the check.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0L &&
						(age < 0L || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist currentPlaylistData, final String filenameData)
	{
		if (currentPlaylistData == null
			|| filenameData == null || "".equals(filenameData))
		{
			// ERROR: Cannot write playlist, missing current playlist
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filenameData, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// The save goes through a PlaylistLoader wrapped around the playlist and kept in the
			// loader field. onDestroy leaves that loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(currentPlaylistData);
			if (loader != null)
			{
				try
				{
					loader.save(this, filenameData);
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filenameData);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filenameData, null);
				}
			}

		}
	}

	/**
	 * Callers must set the status before calling broadcastError, because that method sends
	 * status.name() from this field.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(final String filename)
	{
		Intent retIntent = new Intent();
		retIntent.setAction(BCIND_PLAYLIST_SAVED);
		retIntent.addCategory(Intent.CATEGORY_DEFAULT);
		retIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(retIntent);
	}

	/**
	 * Filename and id are added only when they are non-null, so receivers must allow for either
	 * extra being absent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent retIntent = new Intent();
		retIntent.setAction(BCIND_ERROR);
		retIntent.addCategory(Intent.CATEGORY_DEFAULT);
		retIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			retIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			retIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(retIntent);
	}

	private void putStatus(final String key, final PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// already updated when the next broadcast goes out.
				editor.commit();
			}
		}
	}

}  // End of class
