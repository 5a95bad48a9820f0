/*
 * Foreground service that plays playlist tracks through one MediaPlayer at a time. Commands arrive
 * as start intents with ACTION-prefixed actions, and bound screens call it directly. Each track
 * passes from playIndex to prepare, then to onPrepared and startPlayer, then to onCompletion,
 * which moves on through Playlist.next or stops. Every state change goes out as a local broadcast
 * and is copied into the playlist so lists can show it. A PLAY for a playlist not at hand waits
 * for a playlist manager's PLAYLIST_LOADED broadcast before playing. Audio focus is requested
 * whenever playback starts and released on pause or stop.
 */
package com.synobex.order.quotes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer, in the foreground while a track is loaded. Screens bind it
 * (LocalBinder), hand it their playlist and send it the audio actions; it answers with local
 * broadcasts (STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR).
 * A track in the download cache is played from its file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Moves Stopped to Preparing to Playing, then between Playing and Paused, and back to Stopped
	 * on stop, error or the end of the list.
	 */
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

	/**
	 * Actions, broadcasts and extras are these prefixes with a plain name added, such as the PLAY
	 * action or the STATE_CHANGED broadcast.
	 */
	private static final String ACTION = "com.synobex.order.quotes.audio.action.";
	private static final String EXTRA = "com.synobex.order.quotes.extra.";
	private static final String BROADCAST = "com.synobex.order.quotes.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = R.id.audio_playback_notification;
	/** The last playlist a playlist manager loaded, taken by a PLAY that waits for it. */
	private static Playlist loadedPlaylist;

	/**
	 * Copied from a PLAY's PLAYER_TYPE extra and echoed in every STATE_CHANGED broadcast.
	 */
	public int playerType;
	/**
	 * -1 until the first track is loaded; kept in step with the playlist's current index.
	 */
	int currentIndex = -1;
	PlayerState playerState = PlayerState.Stopped;
	PlayerController playerController;
	FocusState focusState = FocusState.NoFocusNoDuck;
	AudioFocusHelper audioFocusHelper;
	private Playlist playlist;
	/** The playlist came from a screen that still shows it, so a PLAY naming it needs no load. */
	private boolean playlistActive;
	private AudioItem currentItem;
	/**
	 * Both are set by prepare and are read only through isStreaming and isCachedPlayback, which
	 * ignore them once stopped.
	 */
	private boolean streaming;
	private boolean cachedPlayback;
	/**
	 * In ms. startPlayer applies it only when above 0 and then clears it.
	 */
	private int pendingSeek;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one load is awaited; a newer PLAY replaces the receiver.
	 */
	private BroadcastReceiver loadReceiver;

	/** Wraps the player of the current track and says what it can do. */
	static class PlayerController {
		enum Capability { SEEK_TO }

		final MediaPlayer player;
		final boolean liveStream;
		boolean prepared;

		PlayerController(MediaPlayer player, boolean liveStream) {
			this.player = player;
			this.liveStream = liveStream;
		}

		/**
		 * Every capability has the same rule: a prepared, non-live player.
		 */
		boolean hasCapability(Capability capability) {
			return prepared && !liveStream;
		}

		/**
		 * Ignored for a live stream or a player not yet prepared.
		 */
		void seekTo(int millis) {
			if (hasCapability(Capability.SEEK_TO)) {
				player.seekTo(millis);
			}
		}
	}

	/** Requests and gives up audio focus, and pauses or ducks when another app takes it. */
	class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
		/**
		 * Built in onCreate after super.onCreate, when system services are reachable.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int change) {
			if (change == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.Focused;
				setVolume(1f);
			} else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				focusState = FocusState.NoFocusCanDuck;
				setVolume(0.2f);
			} else {
				focusState = FocusState.NoFocusNoDuck;
				processPauseRequest(false);
			}
		}

		private void setVolume(float volume) {
			if (playerController != null) {
				playerController.player.setVolume(volume, volume);
			}
		}
	}

	/** Keeps the playlist a manager loaded for a PLAY that waits for it. */
	static void onPlaylistLoaded(Playlist playlist) {
		// Static, so it can be set by a playlist manager that has no reference to the running
		// service.
		loadedPlaylist = playlist;
	}

	/** A loaded copy of a playlist that was expanded anew is out of date. */
	static void onPlaylistExpanded(Playlist playlist) {
		// Drops only a loaded copy of the same playlist, so a pending PLAY does not start an
		// outdated copy.
		if (loadedPlaylist != null && loadedPlaylist.isSamePlaylist(playlist)) {
			loadedPlaylist = null;
		}
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	/** Moves on to the next track. */
	public String getSkipAction() {
		return ACTION + "SKIP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	/** Goes back to the start of the track. */
	public String getRewindAction() {
		return ACTION + "REWIND";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Passing the same object or null only stores it. For a new copy of the same playlist, the
	 * playing track is located by uri. For example, if it moved from index 3 to 5, both indexes
	 * become 5, so the right row stays highlighted. For a different playlist, currentIndex keeps
	 * its old value.
	 */
	public void setPlaylist(Playlist playlist) {
		if (playlist != this.playlist && playlist != null) {
			playlist.playerState = playerState;
			AudioItem current = currentItem;
			int index = current != null && playlist.isSamePlaylist(this.playlist) ? playlist.indexOfUri(current.uri) : -1;
			if (index != -1) {
				playlist.setCurrentIndex(index);
				currentIndex = index;
			}
		}
		this.playlist = playlist;
	}

	public void setPlaylistActive(boolean active) {
		playlistActive = active;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/** The track comes from the network. */
	public boolean isStreaming() {
		// Both this and isCachedPlayback answer false once stopped, whatever prepare last set.
		return streaming && !isStopped();
	}

	/** The track comes from its file in the download cache. */
	public boolean isCachedPlayback() {
		return cachedPlayback && !isStopped();
	}

	public boolean isPrepared() {
		return playerController != null && playerController.prepared;
	}

	public boolean hasActiveTrack() {
		return currentItem != null && !isStopped();
	}

	/** The track loaded last, or the empty item. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	String getTrackTitle() {
		AudioItem item = getCurrentItem();
		// Falls back to the uri when the title is null or empty.
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	/** The title of the active track, or no_track. */
	public String getNowPlayingText() {
		return hasActiveTrack() ? getTrackTitle() : getString(R.string.no_track);
	}

	/** In ms; -1 before the track is ready. */
	public int getCurrentPosition() {
		// Both this and getDuration answer -1 while the player is missing or still preparing.
		return isPrepared() ? playerController.player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? playerController.player.getDuration() : -1;
	}

	/** Seeks the ready track, or keeps the position for the track being prepared. */
	public void seekTo(int millis) {
		// For example, seekTo(30000) while Preparing is applied by startPlayer once the track is
		// ready. On a live stream, seeking does nothing, but the position is still broadcast.
		if (isPrepared()) {
			playerController.seekTo(millis);
			broadcastPosition(millis);
		} else {
			pendingSeek = millis;
		}
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	AudioFocusRequest getFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(audioFocusHelper)
				.build();
	}

	/**
	 * On API 26 and above the request-object call is used; older systems use the stream-type call.
	 * The state changes only when the system grants focus, and a service already focused asks
	 * again for nothing.
	 */
	void requestFocus() {
		if (focusState != FocusState.Focused && audioFocusHelper != null) {
			boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(getFocusRequest())
					: audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
			if (granted) {
				focusState = FocusState.Focused;
			}
		}
	}

	/**
	 * Only a service that holds focus gives it up, and the state drops only when the system
	 * agrees.
	 */
	void releaseFocus() {
		if (focusState == FocusState.Focused && audioFocusHelper != null) {
			boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.abandonFocus(getFocusRequest())
					: audioFocusHelper.abandonFocus();
			if (abandoned) {
				focusState = FocusState.NoFocusNoDuck;
			}
		}
	}

	/** What onStartCommand returns: the service is not restarted after its process is killed. */
	int getStartType() {
		return START_NOT_STICKY;
	}

	/** How the foreground ends on stop: the notification goes too. */
	int getStopType() {
		return ServiceCompat.STOP_FOREGROUND_REMOVE;
	}

	protected void onMetadataChanged(String artistName, long trackID) {
	}

	protected void onSourceChanged(String playbackSource) {
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Empty hooks for subclasses, called on completion, pause, error and stop, after the
	 * broadcasts for those events.
	 */
	protected void onPlayComplete() {
	}

	protected void onPlayPaused() {
	}

	protected void onPlayError() {
	}

	protected void onPlayReset() {
	}

	/**
	 * Every change reaches listeners together with the current item, which is the empty item when
	 * nothing is loaded.
	 */
	void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shows the text in the foreground notification, which opens the playlist's list screen on
	 * its current track.
	 */
	void updateNotification(String text) {
		// Calling startForeground again with the same id replaces the shown notification rather
		// than adding one.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.audio_notification_title))
				.setContentText(text)
				.setOngoing(true);
		// The screen class is the package name plus the playlist's suffix. Without a suffix,
		// tapping the notification opens nothing.
		if (playlist != null && playlist.classNameSuffix.length() > 0) {
			Intent open = new Intent().setClassName(this, getPackageName() + "." + playlist.classNameSuffix)
					.putExtra("AutoPlayTrack", currentIndex).putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_UPDATE_CURRENT refreshes the extras of the one PendingIntent with request code
			// 0, so AutoPlayTrack follows the current track.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		startForeground(NOTIFICATION_ID, builder.build());
	}

	/** Starts the prepared player, at the position asked for. */
	void startPlayer() {
		// Marked prepared first, because PlayerController.seekTo only seeks a prepared player.
		playerController.prepared = true;
		// A pendingSeek of 0 means no seek, so a resume without SEEK_TO continues where playback
		// paused.
		if (pendingSeek > 0) {
			playerController.seekTo(pendingSeek);
		}
		pendingSeek = 0;
		playerController.player.start();
	}

	/**
	 * PLAY: the track at TRACK_INDEX, starting at SEEK_TO, or the sound the intent's data names. A
	 * PLAY naming another playlist (PLAYLIST_ID), or naming it while no screen shows it, first has
	 * that playlist loaded through PLAYLIST_LOAD_INTENT. The track already loaded goes on as it is.
	 */
	void play(Intent intent) {
		Uri data = intent.getData();
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// Waits for a load when there is no sound uri and the PLAY names a playlist that is
		// absent, different, or not shown by any bound screen, and the PLAY also supplies a way to
		// load it.
		if (data == null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id) || !playlistActive)
				&& intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT") != null) {
			loadAndPlay(intent, playlistId, index);
			return;
		}
		// Already loaded means the same uri for a sound PLAY, or, for a playlist PLAY, the same
		// index with the same track still there. Then a paused track resumes, and a playing or
		// preparing one is left alone.
		boolean loaded = !isStopped() && currentItem != null && (data != null ? data.toString().equals(currentItem.uri)
				: playlist != null && index == currentIndex && currentItem.isSameItem(playlist.getItem(index)));
		if (loaded) {
			if (isPaused()) {
				requestFocus();
				startPlayer();
				setPlayerState(PlayerState.Playing);
			}
		} else if (data != null) {
			processUrlRequest(intent);
		} else {
			// A missing index falls back to the playlist's current one; an index the playlist
			// rejects ends in the no-playlist error broadcast.
			pendingSeek = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
			playIndex(index);
		}
	}

	private void loadAndPlay(final Intent intent, final String playlistId, final int index) {
		String title = intent.getStringExtra(EXTRA + "TITLE");
		// Goes to the foreground at once with the PLAY's title, before the load that may take a
		// while.
		updateNotification(title != null ? title : getString(R.string.no_track));
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent loaded) {
				// One-shot: it unregisters on the first PLAYLIST_LOADED, whatever that broadcast
				// holds.
				broadcastManager.unregisterReceiver(this);
				loadReceiver = null;
				Playlist p = loadedPlaylist;
				// A playlist loaded for another id is ignored, and nothing plays.
				if (p != null && playlistId.equals(p.id)) {
					setPlaylist(p);
					pendingSeek = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
					playIndex(index);
				}
			}
		};
		// The playlist manager's prefix comes with the PLAY, so the receiver hears only that
		// manager.
		IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(loadReceiver, filter);
		try {
			((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
		} catch (PendingIntent.CanceledException e) {
			broadcastError(e.toString());
		}
	}

	/** Loads the playlist's track at the index into a new player and prepares it. */
	private void playIndex(int index) {
		// The error is broadcast and the current player is left as it is.
		if (playlist == null || !playlist.isValidIndex(index)) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		playlist.setCurrentIndex(index);
		currentIndex = index;
		currentItem = playlist.getItem(index);
		// TRACK_CHANGED goes out before preparing starts, so lists move their highlight at once.
		Intent changed = new Intent(BROADCAST + "TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(changed.putExtra(EXTRA + "TRACK_INDEX", index));
		prepare(currentItem);
	}

	private void prepare(AudioItem item) {
		// Only one player exists at a time; the old one is released before the next is built.
		releasePlayer();
		MediaPlayer player = new MediaPlayer();
		player.setAudioAttributes(getAudioAttributes());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		playerController = new PlayerController(player, item.trackType.isLiveStream());
		String cachedPath = getCachedPath(item.uri);
		cachedPlayback = cachedPath != null;
		streaming = false;
		String source;
		try {
			// A downloaded copy comes first, then the bundled asset, then the network uri.
			if (cachedPath != null) {
				source = cachedPath;
				player.setDataSource(source);
			} else if (item.isAsset()) {
				// For example, folder "audio" with uri "a.mp3" opens the asset "audio/a.mp3"; with
				// no folder the uri is used alone.
				source = playlist != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
				// The descriptor is closed once setDataSource has returned.
				try (AssetFileDescriptor afd = getAssets().openFd(source)) {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} else {
				source = item.uri;
				streaming = true;
				player.setDataSource(source);
			}
			onSourceChanged(source);
			requestFocus();
			// Preparing is broadcast and the foreground notification is shown before prepareAsync,
			// whose result arrives in onPrepared or onError.
			setPlayerState(PlayerState.Preparing);
			updateNotification(getTrackTitle());
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setPlayerState(PlayerState.Stopped);
			broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
			onPlayError();
		}
	}

	/** The file of the uri in the download cache, or null when it is not cached. */
	private static String getCachedPath(String uri) {
		// Uses the cache registered under "audio_cache.dat". Its isCached lookup also marks the
		// entry recently used.
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cache != null && cache.isCached(uri)) {
			String path = cache.getFilePath(uri);
			// A track marked cached whose file has gone is streamed instead.
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	/** Plays the sound the intent's data names, alone. */
	void processUrlRequest(Intent intent) {
		Uri uri = intent.getData();
		// The one-track playlist takes the uri as its id and replaces the current playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(uri.toString(), intent.getStringExtra(EXTRA + "TITLE"));
		String title = intent.getStringExtra(EXTRA + "TITLE");
		// Without a TITLE the last path segment names the track, so a uri ending in /show/ep1.mp3
		// is titled ep1.mp3.
		builder.addTracks(new String[] { uri.toString() }, new String[] { title != null ? title : uri.getLastPathSegment() },
				new String[] { "" }, new String[] { AudioItem.TrackType.FILE.name() });
		setPlaylist(builder.build());
		pendingSeek = 0;
		playIndex(0);
	}

	/** Pauses the track; abandonFocus also gives up audio focus (kept when another app took it for a while). */
	void processPauseRequest(boolean abandonFocus) {
		if (isPlaying()) {
			playerController.player.pause();
			setPlayerState(PlayerState.Paused);
			// The paused position is broadcast so screens can show where playback stopped.
			broadcastPosition(getCurrentPosition());
			onPlayPaused();
		}
		if (abandonFocus) {
			releaseFocus();
		}
	}

	void processPauseIfPlayingRequest() {
		if (isPlaying()) {
			processPauseRequest(true);
		}
	}

	/** Resumes a paused track, from SEEK_TO when the intent gives one. */
	void processPlayIfPausedRequest(Intent intent) {
		if (isPaused()) {
			pendingSeek = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
			requestFocus();
			startPlayer();
			setPlayerState(PlayerState.Playing);
		}
	}

	void processSkipRequest() {
		// next answers false when there is nowhere to go, and then the current track plays on.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
			playIndex(playlist.getCurrentIndex());
		}
	}

	void processRewindRequest() {
		seekTo(0);
	}

	void processStopRequest() {
		// The position is read before releasePlayer, because it needs a prepared player.
		if (isPrepared()) {
			broadcastPosition(getCurrentPosition());
		}
		releasePlayer();
		// Avoids a second STATE_CHANGED when already stopped.
		if (!isStopped()) {
			setPlayerState(PlayerState.Stopped);
		}
		releaseFocus();
		onPlayReset();
		ServiceCompat.stopForeground(this, getStopType());
	}

	private void releasePlayer() {
		if (playerController != null) {
			playerController.player.release();
			playerController = null;
		}
	}

	private void broadcastPosition(int millis) {
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
		intent.putExtra(EXTRA + "SEEK_POSITION", millis);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent.putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		startPlayer();
		setPlayerState(PlayerState.Playing);
		updateNotification(getTrackTitle());
	}

	/** At the end of a track playback moves on as the repeat mode says, or stops. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Position 0 resets listeners' progress before the next track or the stop.
		broadcastPosition(0);
		onPlayComplete();
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			playIndex(playlist.getCurrentIndex());
		} else {
			processStopRequest();
		}
	}

	/**
	 * Returning true marks the error handled, so MediaPlayer does not go on to call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		releasePlayer();
		setPlayerState(PlayerState.Stopped);
		broadcastError(getString(R.string.error_playing_track, getTrackTitle()));
		onPlayError();
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioFocusHelper = new AudioFocusHelper();
		// Notification channels exist from API 26; IMPORTANCE_LOW keeps the playback notification
		// silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this same service.
		return new LocalBinder<>(this);
	}

	/** With no screen bound, nothing shows the playlist any more. */
	@Override
	public boolean onUnbind(Intent intent) {
		playlistActive = false;
		// Returning false means later binds call onBind again rather than onRebind.
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent and unknown actions are ignored, and the start type is returned in every
		// case.
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				processPauseRequest(true);
			} else if (getStopAction().equals(action)) {
				processStopRequest();
			} else if (getSkipAction().equals(action)) {
				processSkipRequest();
			} else if (getPreviousAction().equals(action)) {
				// Goes back only when the playlist allows it; otherwise nothing changes.
				if (playlist != null && playlist.previous()) {
					playIndex(playlist.getCurrentIndex());
				}
			} else if (getRewindAction().equals(action)) {
				processRewindRequest();
			}
		}
		return getStartType();
	}

	@Override
	public void onDestroy() {
		// A PLAY still waiting for its playlist is dropped with the service.
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		releasePlayer();
		releaseFocus();
		super.onDestroy();
	}
}
