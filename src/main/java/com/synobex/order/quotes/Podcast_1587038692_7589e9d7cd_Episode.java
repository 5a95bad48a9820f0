/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player service and an audio cache service. onStart picks
 * the playlist and track, binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters, so every service call goes through references
 * that may be null. loadTrack fills the page for trackIndex. Play, pause, seek, download, cancel
 * and delete requests either call a bound service directly or fall back to startService intents.
 * Broadcasts from the player, the cache and the downloader then refresh the status text, seek bar,
 * download progress and menu items, but only for the episode on screen.
 */
package com.synobex.order.quotes;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synobex.order.quotes.AudioService.PlayerState;
import com.synobex.order.quotes.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1587038692_7589e9d7cd_Episode extends AndromoActivity {

	/**
	 * Gates the download entries of the context menu and the download, cancel and delete options
	 * in onPrepareOptionsMenu. Being static, it is shared by every instance of this screen.
	 */
	private static boolean canDownload;
	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be navigated to.
	 */
	private static AndromoActivity.ActivityHelper parentNavigator = new AndromoActivity.ActivityHelper();
	/**
	 * Set when a bind of the audio service has been requested and cleared in onStop. Together with
	 * bound, it keeps onStart and startAndBindService from binding twice.
	 */
	private boolean bindPending;
	private AudioService service;
	private AudioServiceReceiver receiver;
	private FileDownloaderReceiver fdReceiver;
	/**
	 * Cache-service counterparts of bound and bindPending, with the same lifecycle: set on bind
	 * and cleared in onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Visibility that the next blink tick applies to the elapsed-time text; each tick flips it.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	private LocalBroadcastManager lbm;
	private Playlist playlist;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private boolean bound;
	/**
	 * Stays -1 until onCreate looks up this screen's index, which loadTrack then uses to name the
	 * screen in its analytics event.
	 */
	int analyticsId = -1;
	/**
	 * Playlist index of the episode on screen; -1 means none is loaded yet. It is saved under
	 * "Track" and compared with the service's current index to decide whether the player is on
	 * this episode.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item entirely.
	 */
	private boolean showShareAction = false;
	/**
	 * Re-read from the podcast preferences on every onStart. It decides whether a tap on play
	 * streams or downloads an uncached remote episode.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private final Handler handler = new Handler();
	/**
	 * Color applied to the control icons and texts. applyTintColor replaces it with the toolbar
	 * theme color or the swatch text color.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Single listener instances, so updatePlayPauseButtons can swap the click action of the
	 * buttons area between play and pause without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Reconciles this screen's playlist with the one the audio service holds once the bind
	 * completes.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			// The binder carries a reference to the service. If it yields null, the connection is
			// ignored and bound stays false.
			service = (AudioService) ((LocalBinder) ibinder).serviceReference.get();
			if (service == null)
				return;
			bound = true;
			setupSeekBar();
			// With a playlist of its own, the screen hands it to an empty service. If the service
			// has the same playlist, the screen adopts the service's instance so both share one
			// current index. If the service has a different playlist, that playlist is replaced
			// only while it is not preparing, playing or paused, so playback started elsewhere is
			// not cut off.
			if (playlist != null) {
				Playlist servicePlaylist = service.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					service.setPlaylist(playlist);
					// 2 is the player type this screen sends with every play request and that the
					// receivers filter on.
					service.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				} else if (servicePlaylist.playerState != PlayerState.Preparing && servicePlaylist.playerState != PlayerState.Playing
						&& servicePlaylist.playerState != PlayerState.Paused) {
					service.setPlaylist(playlist);
					service.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// Restarts the paused-time blink when the player is paused on the episode shown
				// here, since no STATE_CHANGED broadcast arrives for a state that already holds.
				if (service != null && playlist.getCurrentIndex() == trackIndex
						&& service.playerState == PlayerState.Paused) {
					AudioItem audioitem = playlist.getCurrentItem();
					if (audioitem != null && audioitem.isSameItem(service.getCurrentItem()))
						startTimeBlink();
				}
				return;
			}
			// Without a playlist of its own, the screen adopts the service's playlist only when it
			// came from player type 2 and its recorded activity class name matches this class
			// exactly or contains the stored suffix. It then shows that playlist's current track.
			Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() > 0 && service.playerType == 2) {
				String activityName = getClass().getName();
				if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.classNameSuffix)) {
					playlist = servicePlaylist;
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			bound = false;
			service = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			// cacheBound is set even when the reference is null, so onStop still unbinds.
			audioCacheService = (AudioCacheService) ((LocalBinder) ibinder).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Selects the shared cache file and preloads this podcast's own file. onStart
				// repeats this pair on a later start, and the LOADED receiver reacts to exactly
				// these two file names.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1587038692_7589e9d7cd_cache.dat");
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(trackIndex);
					if (audioitem != null) {
						updateCacheStatus(audioitem.uri);
						boolean isCurrentTrack = false;
						if (service != null) {
							boolean isCurrentPlaylist = playlist.isSamePlaylist(service.getPlaylist());
							// When the player is on the shown track, its live position wins, so
							// the position stored in the cache is not written over the seek bar.
							if (isCurrentPlaylist && service.currentIndex == trackIndex)
								isCurrentTrack = true;
						}
						if (!isCurrentTrack)
							restoreCacheProgress(audioitem.uri);
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	// Blinks the elapsed time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeText != null) {
				int visibility;
				// Applies the pending state and then flips it, so successive ticks alternate
				// visible and invisible. Before the text view has been looked up, the tick does
				// nothing.
				if (blinkVisible)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;
				currentTimeText.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Refreshes the seek bar once a second while playing.
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Runs only while the player is playing or paused. The seek bar moves only when the
			// player is on this screen's track; a position of 0 or less shows "0:00".
			if (seekBar != null && service != null && (service.isPlaying() || service.isPaused())) {
				boolean isCurrentTrack = false;
				if (playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && service.currentIndex == trackIndex)
					isCurrentTrack = true;
				if (isCurrentTrack) {
					int position = service.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatPosition(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				// Reposts itself after 1000 ms only while playing, so pausing or stopping ends the
				// loop until setupSeekBar starts it again.
				if (service.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Looks the seek bar up lazily, because onStop clears the cached view.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Prefers the cache service's status for the uri and uses the fallback when there is no
	 * service or the status is NONE. For example, DOWNLOADED with a fallback of PLAYING gives
	 * DOWNLOADED; an unbound cache gives PLAYING.
	 */
	private CacheState resolveCacheStatus(String uri, CacheState fallback) {
		CacheState status;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(uri);
		else
			status = CacheState.NONE;
		if (status != CacheState.NONE)
			fallback = status;
		return fallback;
	}

	/**
	 * A color of -1 means "use the toolbar theme". When the theme attribute resolves to 0, the
	 * previous tintColor is kept. The chosen color then tints both button icons and every text
	 * view of the header and controls.
	 */
	private void applyTintColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.resolveColor(ThemeUtils.getResourceId(this, toolbarTheme));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(tintColor);
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null)
			status.setTextColor(tintColor);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(tintColor);
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(tintColor);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(tintColor);
	}

	/**
	 * Starts the service so it keeps running beyond the binding, then binds. When it is already
	 * bound, onServiceConnected will not run again, so the seek bar is refreshed here instead.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!bound) {
			bindPending = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Context menus can be rebuilt for the same press, and this keeps each id from being added
	 * twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu contextmenu, int id, int titleResource) {
		if (contextmenu.findItem(id) == null)
			contextmenu.add(0, id, 0, titleResource);
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its display text.
	 */
	private void showCacheStatus(CacheState cachestate) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			if (cachestate == CacheState.STOPPED || cachestate == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(cachestate.getDisplayText(this));
	}

	/**
	 * The bar is visible only while progress is below max. For example, 40 of 100 shows it, while
	 * 100 of 100, or 0 of 0, hides it.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps a player state from a broadcast to the buttons, seek bar, blink and status line.
	 * Preparing shows "buffering" only for a downloadable item the cache does not hold yet,
	 * because a cached file plays from local storage.
	 */
	private void updatePlaybackState(PlayerState playerstate) {
		updatePlayPauseButtons(playerstate == PlayerState.Playing);
		if (playerstate == PlayerState.Playing) {
			setupSeekBar();
			stopTimeBlink();
			String currentUri = getCurrentUri();
			showCacheStatus(resolveCacheStatus(currentUri, CacheState.PLAYING));
		} else if (playerstate == PlayerState.Paused) {
			startTimeBlink();
			showCacheStatus(CacheState.PAUSED);
		} else if (playerstate == PlayerState.Stopped) {
			resetSeekBar();
			stopTimeBlink();
			String currentUri = getCurrentUri();
			showCacheStatus(resolveCacheStatus(currentUri, CacheState.STOPPED));
		} else if (playerstate == PlayerState.Preparing) {
			stopTimeBlink();
			if (playlist != null) {
				AudioItem audioitem = playlist.getItem(trackIndex);
				if (audioitem != null && audioitem.isDownloadable()
						&& (audioCacheService == null || !audioCacheService.isCached(audioitem.uri)))
					setStatusMessage(getString(R.string.buffering));
			}
		}
	}

	/**
	 * Stores the status together with the current playback position as priority. With no bound
	 * service, or one on another file, the position is -1 and only the status is stored.
	 */
	private void saveCacheStatus(String uri, CacheState status) {
		if (uri != null && audioCacheService != null && playlist != null) {
			int position;
			// isCurrentFile compares against the shown track's uri, so a position is stored only
			// when the player is on the file being saved.
			if (service != null && isCurrentFile(service.getCurrentItem().uri))
				position = service.getCurrentPosition();
			else
				position = -1;
			if (position != -1)
				audioCacheService.setPriorityAndStatus(uri, position, status);
			else
				audioCacheService.setStatus(uri, status);
		}
	}

	/**
	 * Chooses how to play the shown track. Local files and assets play at once. Missing items do
	 * nothing. Downloadable items play when cached, stream in STREAM mode, or otherwise start a
	 * download that plays when finished. Every play request carries the track index, player type 2
	 * and the seek bar position, and that position is also stored as the item's priority in the
	 * cache. An item that is neither local, asset, missing nor downloadable falls through with no
	 * action.
	 */
	private void startPlayback(PlayMode playmode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		// Gives the service this playlist first, so the TRACK_INDEX sent next refers to the same
		// list.
		if (service != null) {
			service.setPlaylist(playlist);
			service.playerType = 2;
			service.setPlaylistActive(true);
		}
		AudioItem audioitem = playlist.getItem(trackIndex);
		if (audioitem == null)
			return;
		if (audioitem.hasLocalFile() || audioitem.isAsset()) {
			Intent intent = new Intent("com.synobex.order.quotes.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.synobex.order.quotes.extra.SEEK_TO", position);
			if (audioCacheService != null)
				audioCacheService.setPriority(audioitem.uri, position);
			showCacheStatus(CacheState.PLAYING);
			startAndBindService(intent);
			return;
		}
		if (audioitem.isMissing())
			return;
		if (audioitem.isDownloadable())
			if (audioCacheService != null) {
				if (audioCacheService.isCached(audioitem.uri)) {
					Intent intent = new Intent("com.synobex.order.quotes.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.synobex.order.quotes.extra.SEEK_TO", position);
					audioCacheService.setPriority(audioitem.uri, position);
					CacheState cachestate = CacheState.PLAYING;
					// The file is cached, but if the player is still streaming the same file, the
					// status keeps saying STREAMING.
					if (service != null && isCurrentFile(service.getCurrentItem().uri) && service.isStreaming())
						cachestate = CacheState.STREAMING;
					showCacheStatus(cachestate);
					startAndBindService(intent);
					return;
				}
				if (playmode == PlayMode.STREAM) {
					Intent intent = new Intent("com.synobex.order.quotes.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.synobex.order.quotes.extra.SEEK_TO", position);
					audioCacheService.setPriority(audioitem.uri, position);
					CacheState cachestate = CacheState.STREAMING;
					// The reverse case: while streaming is requested, a player already playing
					// this file from the cache keeps the PLAYING status.
					if (service != null && isCurrentFile(service.getCurrentItem().uri) && service.isCachedPlayback())
						cachestate = CacheState.PLAYING;
					showCacheStatus(cachestate);
					startAndBindService(intent);
					return;
				}
				// Starts a download only when the cache is not already queued on, downloading,
				// holding or playing this uri; otherwise the request is ignored.
				if (isDownloadable(audioitem.uri)) {
					String uri = audioitem.uri;
					if (uri != null && uri.length() > 0) {
						// Downloads need external storage. Without it, the user gets a toast and
						// nothing is queued.
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setPriority(audioitem.uri, getSeekPosition());
							if (!audioCacheService.downloadAutoplay(uri, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							return;
						}
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
	}

	/**
	 * Shows exactly one of the two buttons. The surrounding buttons area gets the matching action,
	 * so a tap anywhere on it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * True unless the cache reports QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so states such as
	 * NONE, CANCELLED or ERROR allow a new download. It is false while the cache service is
	 * unbound.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null)
			return false;
		CacheState cachestate = audioCacheService.getStatus(uri);
		return cachestate != CacheState.QUEUED && cachestate != CacheState.DOWNLOADING && cachestate != CacheState.DOWNLOADED
				&& cachestate != CacheState.PLAYING;
	}

	/**
	 * An index the playlist cannot resolve returns before trackIndex changes, leaving the page as
	 * it was.
	 */
	private void loadTrack(int index) {
		if (playlist == null)
			return;
		AudioItem audioitem = playlist.getItem(index);
		if (audioitem == null)
			return;
		trackIndex = index;
		String title = audioitem.title;
		String description = audioitem.description;
		String date = "";
		// A parseable publication date becomes a relative span in minute steps, such as a date two
		// hours ago shown as an abbreviated "2 hours ago" style text. An unparseable date is shown
		// as the raw string.
		if (audioitem.pubDate != null && audioitem.pubDate.length() > 0) {
			Date dateObj = DateParser.parse(audioitem.pubDate);
			Date now = new Date();
			if (dateObj != null)
				date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = audioitem.pubDate;
		}
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The counter is 1-based: index 0 of a 5-item playlist reads as position 1 of 5.
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(text);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null)
			trackText.setVisibility(View.GONE);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else if (dateText != null)
			dateText.setVisibility(View.GONE);
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			String text = description;
			if (text == null)
				text = getString(R.string.no_description);
			descriptionText.setText(text);
		}
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		// The artist text is empty here, so the artist views stay hidden.
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		// Status and stored position are restored from the cache first. The progress bar stays
		// only while this uri is downloading, and updatePlaybackUi may then overwrite the status
		// with the live player state.
		updateCacheStatus(audioitem.uri);
		if (getCacheState(audioitem.uri) != CacheState.DOWNLOADING)
			hideDownloadProgress();
		restoreCacheProgress(audioitem.uri);
		// The seek bar max is the item's duration times 1000, so a duration of 90 gives a max of
		// 90000; a duration of 0 leaves the previous max and total text.
		if (audioitem.duration > 0) {
			setTotalTimeText(FormatUtils.formatDuration(audioitem.duration));
			if (getSeekBar() != null)
				seekBar.setMax(1000 * audioitem.duration);
		}
		updateGotoTrackItem();
		updateCacheMenuItems();
		updatePlaybackUi();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + ThemeHelper.getActivityName(this, analyticsId) + ")", "Show Track", title);
	}

	/**
	 * True when the bound service holds this screen's playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		return audioCacheService.getStatus(uri) == CacheState.DOWNLOADING;
	}

	/**
	 * Compares only the playlist's own current index with the shown track, without consulting the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		CacheState cachestate = audioCacheService.getStatus(uri);
		return cachestate == CacheState.QUEUED || cachestate == CacheState.DOWNLOADING;
	}

	/**
	 * True when the service is on this playlist at the shown index, whether playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist())
				&& service.currentIndex == trackIndex;
	}

	/**
	 * A null or empty uri never matches, so the empty fallback of getCurrentUri cannot match
	 * anything.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	private CacheState getCacheState(String uri) {
		if (audioCacheService != null)
			return audioCacheService.getStatus(uri);
		else
			return CacheState.NONE;
	}

	/**
	 * Ignored unless the player is on the shown track. The cache entry is marked PAUSED before the
	 * PAUSE intent is sent to the service.
	 */
	private void pausePlayback() {
		if (service == null || playlist == null)
			return;
		boolean isCurrentTrack = false;
		if (playlist.isSamePlaylist(service.getPlaylist()) && service.currentIndex == trackIndex)
			isCurrentTrack = true;
		if (!isCurrentTrack)
			return;
		if (audioCacheService != null)
			audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
		Intent intent = new Intent("com.synobex.order.quotes.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * Current seek bar progress, which startPlayback sends as the start position; 0 when there is
	 * no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}

	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Returns the uri of the shown track, or an empty string when there is no playlist or
	 * trackIndex does not resolve.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem audioitem = playlist.getItem(trackIndex);
			if (audioitem != null)
				return audioitem.uri;
		}
		return "";
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheState cachestate = audioCacheService.getStatus(uri);
			showCacheStatus(cachestate);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * The cache's priority for a uri doubles as its last saved position. Values of 0 or less leave
	 * the seek bar untouched.
	 */
	private void restoreCacheProgress(String uri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getPriority(uri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(FormatUtils.formatPosition(position));
			}
		}
	}

	/**
	 * The "go to current track" item is visible when the service is bound, a track is shown, the
	 * service holds this playlist and the shown track is not the playlist's current one. The menu
	 * is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem == null)
			return;
		boolean visible = gotoTrackItem.isVisible();
		boolean newVisible = service != null && trackIndex != -1;
		if (newVisible)
			newVisible = isPlaylistActive();
		if (newVisible)
			newVisible = !isCurrentTrack();
		if (visible != newVisible) {
			gotoTrackItem.setVisible(newVisible);
			supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	/**
	 * Flips only the items whose visibility changes and invalidates the menu once at the end.
	 * Without a cache service or playlist, all three items are hidden.
	 */
	private void updateCacheMenuItems() {
		boolean updated = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updated = true;
			}
		} else {
			String currentUri = getCurrentUri();
			AudioItem audioitem = playlist.getItem(trackIndex);
			boolean downloadable = false;
			if (audioitem != null)
				downloadable = audioitem.isDownloadable();
			// Download and cancel depend on the item being remote and not yet cached; delete on it
			// being cached.
			if (downloadable)
				downloadable = !audioCacheService.isCached(currentUri);
			updated = false;
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = downloadable;
				if (newVisible)
					newVisible = isDownloadable(currentUri);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					updated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = downloadable;
				if (newVisible)
					newVisible = isDownloading(currentUri);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					updated = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isCached(getCurrentUri());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					updated = true;
				}
			}
		}
		if (updated)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * Applies the same state mapping as updatePlaybackState, but reads the live state from the
	 * bound service. It does nothing while unbound.
	 */
	private void updatePlaybackUi() {
		if (service == null)
			return;
		updatePlayPauseButtons(service.isPlaying());
		PlayerState playerstate = service.playerState;
		if (playerstate == PlayerState.Playing) {
			setupSeekBar();
			stopTimeBlink();
			String currentUri = getCurrentUri();
			CacheState status = resolveCacheStatus(currentUri, CacheState.PLAYING);
			showCacheStatus(status);
			return;
		}
		if (playerstate == PlayerState.Paused) {
			startTimeBlink();
			showCacheStatus(CacheState.PAUSED);
			return;
		}
		if (playerstate == PlayerState.Stopped) {
			resetSeekBar();
			stopTimeBlink();
			String currentUri = getCurrentUri();
			CacheState status = resolveCacheStatus(currentUri, CacheState.STOPPED);
			showCacheStatus(status);
			return;
		}
		if (playerstate == PlayerState.Preparing) {
			stopTimeBlink();
			if (playlist != null) {
				AudioItem audioitem = playlist.getItem(trackIndex);
				if (audioitem != null && audioitem.isDownloadable()) {
					boolean notCached = false;
					if (audioCacheService == null || !audioCacheService.isCached(audioitem.uri))
						notCached = true;
					if (notCached) {
						String message = getString(R.string.buffering);
						setStatusMessage(message);
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns the bar and the elapsed-time text to the start; used when playback stops or the
	 * player moves elsewhere.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the seek bar up again, since onStop drops the cached view.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || service == null)
			return;
		boolean isCurrentTrack = false;
		if (playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && service.currentIndex == trackIndex)
			isCurrentTrack = true;

		// When the player is prepared on the shown track, the bar takes the player's duration and
		// position, and the one-second updater starts if it is playing. Otherwise the bar shows
		// the position stored in the cache for this item.
		if (service.isPrepared() && isCurrentTrack) {
			seekBar.setMax(service.getDuration());
			int position = service.getCurrentPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(FormatUtils.formatPosition(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = service.getDuration();
			String totalTime;
			if (duration > 0)
				totalTime = FormatUtils.formatPosition(duration);
			else
				totalTime = "0:00";
			setTotalTimeText(totalTime);
			if (service.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		} else {
			AudioItem audioitem = null;
			if (playlist != null)
				audioitem = playlist.getItem(trackIndex);
			if (audioCacheService != null && audioitem != null) {
				int position = audioCacheService.getPriority(audioitem.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatPosition(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		// Only user drags act. They seek the player only when it is on the shown track, but always
		// store the new position as the cache priority, so a later play starts there through
		// getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				if (!fromUser)
					return;
				if (service == null)
					return;
				boolean isCurrentTrack = false;
				if (playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && service.currentIndex == trackIndex)
					isCurrentTrack = true;
				if (isCurrentTrack)
					service.seekTo(progress);
				setCurrentTimeText(FormatUtils.formatPosition(progress));
				if (audioCacheService != null)
					audioCacheService.setPriority(getCurrentUri(), progress);
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekbar) {
			}
		});
		// The pause button shows only when the player is playing this screen's track.
		updatePlayPauseButtons(service.isPlaying() && isCurrentTrack);
	}

	private void startTimeBlink() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Needs the text view to have been looked up. It forces the text visible so a stop mid-blink
	 * does not leave it hidden.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1587038692_7589e9d7cd_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names this screen treats as its parents, read from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Finishes explicitly before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds. Cases 11, 14 and 15 break out to the
	 * "Play" analytics event at the end; every other case returns directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		switch (menuitem.getItemId()) {
		default:
			return super.onContextItemSelected(menuitem);

		case 11:
			if (playlist == null)
				return true;
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem == null)
				return true;
			// A fresh request code keeps this play-on-download pending intent distinct from
			// earlier ones instead of replacing them.
			int requestCode = UniqueIdGenerator.nextId();
			PendingIntent pendingintent = Podcast_1587038692_7589e9d7cd
					.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
			// With the cache service bound, the download is queued directly. Otherwise a DOWNLOAD
			// intent carries the uri, the autoplay flag and the pending intent to start playback.
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentUri(), false, true, pendingintent);
			} else {
				Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", true);
				intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY_INTENT", pendingintent);
				startService(intent);
			}
			break;

		case 15:
			startPlayback(playMode);
			break;

		case 14:
			startPlayback(PlayMode.STREAM);
			break;

		case 12:
			if (audioCacheService != null) {
				audioCacheService.downloadAutoplay(getCurrentUri(), false);
			} else {
				Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case 13:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentUri());
			return true;

		// Rewinds the player and clears the stored position of the playlist's current item. The
		// bar is reset only when the player is on the shown track.
		case 18:
			if (isPlaylistActive()) {
				service.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioitem = playlist.getCurrentItem();
					if (audioitem != null)
						audioCacheService.setPriority(audioitem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case 16:
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;

		case 17:
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.synobex.order.quotes.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentUri());
			} else {
				Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587038692_7589e9d7cd");
		return true;
	}

	/**
	 * Inflates the episode controls into their stub and wires the play, pause and buttons views
	 * for clicks and long-press context menus. It then restores the shown index saved under
	 * "Track", loads an ad, points the volume keys at the music stream and applies the theme tint.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		lbm = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1587038692_7589e9d7cd_activity_title);
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated layout keeps the id from its own root instead of taking the
			// stub's.
			viewstub.setInflatedId(View.NO_ID);
			View view = viewstub.inflate();
			if (view == null)
				viewstub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		if (analyticsId == -1)
			analyticsId = ThemeHelper.getActivityIndex(this, "com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd");
		if (bundle != null) {
			trackIndex = bundle.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1587038692_7589e9d7cd_PlaylistManager.getLastPlaylist();
				loadTrack(index);
			}
		}
		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, linearlayout);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyTintColor(-1);
	}

	/**
	 * Builds the long-press menu for the shown track. Remote, uncached items get download, cancel,
	 * stream, pause and stop entries according to the cache status and player. Other items get
	 * play, pause and stop. Rewind appears once the bar has moved, and delete appears when the
	 * file is cached. Without a cache service or playlist, only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
		super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
		if (contextmenu == null)
			return;
		contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem audioitem = playlist.getItem(trackIndex);
			if (audioitem != null && audioitem.isDownloadable() && !audioCacheService.isCached(getCurrentUri())) {
				if (canDownload && isDownloadable(getCurrentUri())) {
					addMenuItemIfMissing(contextmenu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(contextmenu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
					addMenuItemIfMissing(contextmenu, 13, R.string.audio_context_menu_cancel_download);

				String uri = getCurrentUri();
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheState cachestate = audioCacheService.getStatus(uri);
					// Streaming is offered only when the uri is not already streaming,
					// downloading, downloaded, playing or paused.
					if (cachestate != CacheState.STREAMING && cachestate != CacheState.DOWNLOADING
							&& cachestate != CacheState.DOWNLOADED && cachestate != CacheState.PLAYING
							&& cachestate != CacheState.PAUSED)
						canStream = true;
				}
				if (canStream) {
					addMenuItemIfMissing(contextmenu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && service.isPlaying()) {
					addMenuItemIfMissing(contextmenu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (service.isPlaying() || service.isPaused())) {
					addMenuItemIfMissing(contextmenu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (service == null) {
					if (!isPlayingCurrentTrack() || !service.isPlaying()) {
						addMenuItemIfMissing(contextmenu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !service.isPlaying()) {
						addMenuItemIfMissing(contextmenu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && service.isPlaying()) {
						addMenuItemIfMissing(contextmenu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (service.isPlaying() || service.isPaused()))
						addMenuItemIfMissing(contextmenu, 17, R.string.audio_context_menu_stop);
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfMissing(contextmenu, 18, R.string.audio_context_menu_rewind);
			if (audioCacheService.isCached(getCurrentUri()))
				addMenuItemIfMissing(contextmenu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the items whose visibility updateGotoTrackItem, updateCacheMenuItems and
	 * onPrepareOptionsMenu change later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuitem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, linearlayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Storing the intent lets a later onStart read its TRACK_INDEX. The playlist is replaced only
	 * when the manager has one, and -1 keeps the current page.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent == null)
			return;
		setIntent(intent);
		Playlist newPlaylist = Podcast_1587038692_7589e9d7cd_PlaylistManager.getLastPlaylist();
		if (newPlaylist != null)
			playlist = newPlaylist;
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1)
			loadTrack(trackIndex);
	}

	/**
	 * Preferences and share break out to startActivity with the built intent; every other item
	 * returns on its own.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		Intent intent;
		switch (menuitem.getItemId()) {
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentUri());
			return true;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentUri());
			} else {
				Intent deleteIntent = new Intent("com.synobex.order.quotes.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			return true;

		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.downloadAutoplay(getCurrentUri(), false);
			} else {
				Intent downloadIntent = new Intent("com.synobex.order.quotes.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;

		// Jumps the page to the playlist's current track, or shows a toast when there is no
		// playlist or no current index.
		case R.id.goto_current_track: {
			int messageId;
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);
					return true;
				}
				messageId = R.string.no_current_track;
			} else {
				messageId = R.string.error_no_playlist;
			}
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return true;
		}

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;

		case R.id.rewind:
			if (isPlaylistActive()) {
				service.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioitem = playlist.getCurrentItem();
					if (audioitem != null)
						audioCacheService.setPriority(audioitem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		// Builds "title (artist, album, date) uri" from the parts present. For example, title T,
		// artist A, no album and a parseable date give "T (A, date) uri"; with none of the three,
		// the result is "T uri". Without a playlist, the activity title is shared instead.
		case R.id.share: {
			String shareTitle = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem audioitem = playlist.getItem(trackIndex);
				if (audioitem != null) {
					String itemText = audioitem.title;
					String artist = audioitem.artist;
					String album = audioitem.album;
					String pubDate = audioitem.pubDate;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = pubDate != null && pubDate.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						itemText += " (";
						if (hasArtist) {
							itemText += artist;
							if (hasAlbum)
								itemText += ", " + album;
							if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									itemText += ", " + dateText;
								}
							}
						} else if (hasAlbum) {
							itemText += album;
							if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									itemText += ", " + dateText;
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								itemText += dateText;
							}
						}
						itemText += ")";
					}
					itemText += " ";
					shareTitle = itemText + audioitem.uri;
				}
				title = shareTitle;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			break;
		}

		case R.id.stop:
			if (isPlaylistActive())
				startService(new Intent("com.synobex.order.quotes.audio.action.STOP", null, getApplicationContext(),
						AudioService.class));
			return true;

		default:
			return super.onOptionsItemSelected(menuitem);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes every item's visibility from the current state each time the menu is shown. The
	 * cache items need canDownload and a bound cache service, and cancel here accepts both queued
	 * and downloading files.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null)
			if (playlist != null && service != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(service.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		if (canDownload && audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem audioitem = playlist.getItem(trackIndex);
			boolean downloadable = false;
			if (audioitem != null)
				downloadable = audioitem.isDownloadable();
			if (downloadable)
				downloadable = !audioCacheService.isCached(currentUri);
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && isDownloadable(currentUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUri));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * trackIndex is restored from this key in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("Track", trackIndex);
	}

	/**
	 * The order matters. The playlist and track are chosen first so that the service connections
	 * and setupSeekBar, which runs last, see the shown track. Both services are bound only when no
	 * bind is done or pending. The cache service is also started and bound as important, and an
	 * already bound cache reselects its files.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast_1587038692_7589e9d7cd_PlaylistManager.getLastPlaylist();
		}
		int index;
		if (playlist != null) {
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}
		playMode = PodcastPreferences.getPlayMode(this);
		// Binds without starting the service; startAndBindService starts it once playback is
		// requested.
		if (!bound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.synobex.order.quotes.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast_1587038692_7589e9d7cd_cache.dat");
		}
		// Each receiver is registered once per start, and onStop unregisters it and clears the
		// field.
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("com.synobex.order.quotes.broadcast.STATE_CHANGED");
			filter.addAction("com.synobex.order.quotes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.synobex.order.quotes.broadcast.POSITION_CHANGED");
			filter.addAction("com.synobex.order.quotes.broadcast.TRACK_CHANGED");
			filter.addAction("com.synobex.order.quotes.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			if (receiver != null)
				lbm.registerReceiver(receiver, filter);
		}
		if (fdReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.synobex.order.quotes.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.synobex.order.quotes.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.synobex.order.quotes.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.synobex.order.quotes.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fdReceiver = new FileDownloaderReceiver();
			if (fdReceiver != null)
				lbm.registerReceiver(fdReceiver, filter);
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.DELETED");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.ERROR");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.LOADED");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				lbm.registerReceiver(audioCacheReceiver, filter);
		}
		setupSeekBar();
	}

	/**
	 * Asks the cache to save before its reference is cleared. Unbinding also covers a bind that is
	 * still pending, and the cached status and seek bar views are dropped so the next start looks
	 * them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (bound || bindPending) {
			unbindService(serviceConnection);
			bound = false;
			bindPending = false;
			service = null;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		if (receiver != null) {
			lbm.unregisterReceiver(receiver);
			receiver = null;
		}
		if (fdReceiver != null) {
			lbm.unregisterReceiver(fdReceiver);
			fdReceiver = null;
		}
		if (audioCacheReceiver != null) {
			lbm.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	/**
	 * A background of -1 means no swatch color, and the backgrounds are left as they are. The text
	 * color goes to applyTintColor, where -1 again means "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(toolbarColor);
		}
		applyTintColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Follows the player's local broadcasts, but applies them only when they concern the episode
	 * on screen. NOW_PLAYING_TEXT_CHANGED is received but ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.synobex.order.quotes.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.synobex.order.quotes.extra.STATE");
				int playerType = intent.getIntExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.synobex.order.quotes.extra.CURRENT_ITEM");
				// A state change counts for this screen only when it comes from player type 2 and
				// its item is this playlist's current item at the shown index. Any other state
				// change resets the controls to idle.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameItem(playlist.getCurrentItem())) {
					// Enum valueOf throws when the STATE extra is missing or names no PlayerState
					// constant.
					updatePlaybackState(PlayerState.valueOf(stateStr));
					if (PlayerState.valueOf(stateStr) == PlayerState.Playing)
						updateGotoTrackItem();
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
				return;
			}
			if ("com.synobex.order.quotes.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.synobex.order.quotes.extra.FILE");
				// Positions for the shown file move the bar and are stored as the item's cache
				// priority, so the place is kept after leaving the screen.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.synobex.order.quotes.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatPosition(position));
					}
					if (audioCacheService != null)
						audioCacheService.setPriority(file, position);
				}
				return;
			}
			if (!"com.synobex.order.quotes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if ("com.synobex.order.quotes.broadcast.TRACK_CHANGED".equals(action)) {
					int newTrackIndex = intent.getIntExtra("com.synobex.order.quotes.extra.TRACK_INDEX", -1);
					// Only a change of index in this screen's playlist reloads the page.
					if (newTrackIndex != trackIndex && isPlaylistActive())
						loadTrack(newTrackIndex);
					return;
				}
				if ("com.synobex.order.quotes.broadcast.ERROR".equals(action) && service != null)
					showCacheStatus(CacheState.ERROR);
			}
		}
	}

	/**
	 * Pause action used by the pause button and, while playing, by the whole buttons area.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Play action that honours the preferred play mode and records a "Play" analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587038692_7589e9d7cd");
		}
	}

	/**
	 * Follows cache service broadcasts. Apart from LOADED, which reacts to either of the two cache
	 * files selected on bind, it acts only when the uri matches the shown track. ERROR and
	 * STATUS_CHANGE read the uri from the FILE extra, the rest from FROM_URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.synobex.order.quotes.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.synobex.order.quotes.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast_1587038692_7589e9d7cd_cache.dat")))
					updateCacheMenuItems();
				return;
			}
			if ("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
					updateCacheMenuItems();
				return;
			}
			if ("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					showCacheStatus(CacheState.DOWNLOADED);
					// Records DOWNLOADED in the cache together with the player position when the
					// player is on this file.
					saveCacheStatus(uri, CacheState.DOWNLOADED);
				}
				return;
			}
			if ("com.synobex.order.quotes.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The "deleted" message shows for 4500 ms. After that, the status returns to
					// the player's playing or paused state, or else to the cache status, and the
					// menu items are refreshed.
					if (handler != null)
						handler.postDelayed(new Runnable() {

							@Override
							public final void run() {
								if (service != null) {
									if (service.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									} else if (service.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
								}
								updateCacheMenuItems();
							}
						}, 4500L);
					Toast.makeText(Podcast_1587038692_7589e9d7cd_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			}
			if ("com.synobex.order.quotes.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					showCacheStatus(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
				return;
			}
			if ("com.synobex.order.quotes.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.synobex.order.quotes.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheState.ERROR);
					updateCacheMenuItems();
				}
				return;
			}
			if ("com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String statusStr = intent.getStringExtra("com.synobex.order.quotes.extra.STATUS");
					if (statusStr != null) {
						// Enum valueOf throws when the STATUS extra names no CacheState constant.
						CacheState newState = CacheState.valueOf(statusStr);
						showCacheStatus(newState);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows the file downloader's broadcasts for the shown uri: progress text and bar,
	 * cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.synobex.order.quotes.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.synobex.order.quotes.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.synobex.order.quotes.extra.TOTAL_BYTES", 0L);
					// With a known total, the status shows "x of y" and the bar gets both byte
					// counts through the same bytesToProgress scaling. A total of 0 means unknown,
					// so only the downloaded amount is shown and the bar is left as it was.
					if (totalBytes > 0L) {
						setStatusMessage(FormatUtils.formatDownloadProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						showDownloadProgress(FormatUtils.bytesToProgress(progressBytes), FormatUtils.bytesToProgress(totalBytes));
					} else {
						setStatusMessage(FormatUtils.formatDownloadedBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
				return;
			}
			if ("com.synobex.order.quotes.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
				return;
			}
			// A non-empty error message is shown verbatim inside the error template; otherwise the
			// generic ERROR status text is used. Either way, the progress bar is hidden.
			if ("com.synobex.order.quotes.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.synobex.order.quotes.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheState.ERROR);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}
}
