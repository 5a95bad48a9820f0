/*
 * Shows one podcast episode from a shared playlist: its title, relative date, position in the
 * list, description, playback position and download status. The user can play, pause, stop,
 * rewind, stream, download, cancel, delete or share the episode. onStart binds an audio service
 * and a cache service and registers three local broadcast receivers, and onStop undoes all of it.
 * The two service references stay null until the connection callbacks fill them in, so nearly
 * every method checks them first. The playlist and trackIndex fields are the state everything else
 * reads, and showTrack is the central refresh that rewrites the views, the status, the seek bar
 * and the menus whenever the shown track changes.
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

import java.util.Date;

/**
 * Episode detail screen. The overrides further down answer the base activity's hooks for the
 * title, layout, toolbar, parent navigation and analytics, and the rest drives playback and
 * caching of the shown track.
 */
public class Podcast_1585509637_1c2a6913b3_Episode extends AndromoActivity {
	/**
	 * One static helper shared by every instance; only isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper;

	static {
		activityHelper = new AndromoActivity.ActivityHelper();
	}

	/**
	 * Set as soon as a bind to the audio service is issued, before any connection arrives. onStart
	 * therefore does not bind a second time, and onStop still unbinds a bind that never connected.
	 */
	private boolean bindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * The cache service has its own pair of flags: connected, and bind requested. They follow the
	 * same rules as serviceBound and bindRequested.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;


	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * -1 means the index has not been looked up yet. onCreate resolves it once, and showTrack
	 * passes it to ThemeHelper.getActivityName to build the analytics category.
	 */
	int analyticsId = -1;

	private View buttonsView;
	/**
	 * Toggled on each blink tick so the current-time text switches between visible and invisible.
	 */
	private boolean blinkVisible;
    private int toolbarColor;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Gates every download entry. While false, onPrepareOptionsMenu hides download, cancel and
	 * delete, and the context menu leaves out both download items.
	 */
	private static boolean downloadEnabled;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private MenuItem downloadMenuItem;
	private ProgressBar downloadProgressBar;
	private TextView statusText;

	/**
	 * The playlist comes either from the playlist manager or from the audio service. trackIndex is
	 * the shown item, and -1 means no track has been shown yet.
	 */
	private Playlist playlist;
	private int trackIndex = -1;
	private MenuItem gotoCurrentMenuItem;
	private boolean serviceBound;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * IDs for the context menu entries that onCreateContextMenu adds and onContextItemSelected
	 * dispatches on. Each must be distinct, or a click would run the wrong case.
	 */
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_DELETE = 19;
	
	private boolean shareEnabled = false;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	/**
	 * Starts as STREAM and is replaced from the preferences in every onStart. Play clicks and the
	 * context menu's Play entry both pass it to startPlayback.
	 */
	private PlayMode playMode = PlayMode.STREAM;


	/**
	 * Prefers the cache service's state for the uri and falls back to the given default. For
	 * example, with the cache service unbound the status reads as NONE, so a default of PLAYING is
	 * returned. A DOWNLOADED status would win over that default.
	 */
	private CacheItem.CacheState statusOrDefault(String uri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		return (status != CacheItem.CacheState.NONE) ? status : defaultState;
	}

    /**
     * Finds the bar lazily. onStop clears the field, so the next call after a restart finds the
     * bar again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

	/**
	 * Created with the activity, so the delayed status reset posted after a delete runs on the
	 * same thread as the rest of the UI code.
	 */
	private final Handler handler = new Handler();


	/**
	 * Reconciles this screen's playlist with the service's playlist. If the service has none, this
	 * one is pushed to it. If the two are equal, the service's instance is adopted so both share
	 * one current index. If the service is actively using a different playlist, that playlist is
	 * left alone; otherwise it is replaced. Without a local playlist, the service's playlist is
	 * adopted only if it came from the same kind of player and screen.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
			audioService = null;
		}

		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder holds the service through a reference that can already be empty.
			// Returning early leaves serviceBound false, so later checks treat the service as
			// absent.
			audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			// Duration and position can be read from the service only now.
			setupSeekBar();
			
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Marks the service's player type with the same value this class sends as
					// every PLAYER_TYPE extra and checks in STATE_CHANGED broadcasts.
					audioService.playerType = 2;
				} else if (playlist.isEqualTo(servicePlaylist)) {
					// Adopting the service's object means later calls to
					// playlist.getCurrentIndex() report the track the service is actually on.
					playlist = servicePlaylist;
				} else if (servicePlaylist.playerState == AudioService.PlayerState.Preparing || servicePlaylist.playerState == AudioService.PlayerState.Playing || servicePlaylist.playerState == AudioService.PlayerState.Paused) {
					// Leave the service's active playlist alone
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so the go-to-current item reflects the new binding.
				supportInvalidateOptionsMenu();
                // When the service is paused on the shown track, the current-time text stops
                // blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playerState == AudioService.PlayerState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
				return;
			}
			
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
				// The service's playlist is taken over if it belongs to this exact activity class,
				// or if this class name contains the playlist's stored suffix.
				String activityName = Podcast_1585509637_1c2a6913b3_Episode.this.getClass().getName();
				if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.classNameSuffix)) {
					playlist = servicePlaylist;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}
	};

	/**
	 * On connect, selects the shared cache file and preloads this podcast's own cache file. For
	 * the shown track it then refreshes the status, the saved position and the menus. onStart
	 * repeats the two file calls when the service is already connected.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}


		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
			cacheServiceConnected = true;

			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1585509637_1c2a6913b3_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateStatus(audioItem.uri);

						boolean isCurrentTrack = false;
						if (audioService != null && playlist.isEqualTo(audioService.getPlaylist())) {
							if (audioService.currentIndex == trackIndex) {
								isCurrentTrack = true;
							}
						}
						// The saved position is restored only when the service is not on this
						// track. Otherwise setupSeekBar already shows the live position, and the
						// stored one would overwrite it.
						if (!isCurrentTrack) {
							restoreProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time text's visibility. Until setCurrentTime or another lookup
	 * has found that view, the tick does nothing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Tint used until applyToolbarColor resolves a color from the theme or the toolbar swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Copies the service position into the bar, but only while the service is playing or paused
	 * and only when its playlist and index match the shown track. It reposts itself every second
	 * only while playing, so pausing or stopping ends the loop. setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean playlistEquals = (Podcast_1585509637_1c2a6913b3_Episode.this.playlist != null && playlist.isEqualTo(audioService.getPlaylist()));
                    boolean currentTrack = (playlistEquals && (audioService.currentIndex == trackIndex));

                    if (currentTrack) {
                        int position = audioService.getCurrentPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(FormatUtils.formatPosition(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Repeat once a second
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

	/**
	 * startService delivers the command in the intent, and the bind happens only if the service is
	 * not bound yet. When it is already bound, no connection callback will follow, so the seek bar
	 * is refreshed here instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Adds an entry only if its ID is absent, so an item reached by more than one check shows
	 * once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResource) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, titleResource);
		}
	}

	/**
	 * A color of -1 means the color is resolved from the theme's toolbar attribute. If that
	 * attribute is missing, the previous accentColor stays. SRC_IN keeps each icon's shape but
	 * replaces its pixels with the accent color, and the text views get the same color. Any view
	 * missing from the layout is skipped.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int colorAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (colorAttr != 0) {
				color = ThemeUtils.resolveColor(ThemeUtils.getResourceId(this, colorAttr));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(accentColor);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1585509637_1c2a6913b3_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Parent screen class names come from a string array resource.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return true;
	}

	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" style key.
		return Podcast_1585509637_1c2a6913b3_Episode.activityHelper.isParentReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Every handled case returns true to consume the click. When the cache service is not bound,
	 * download and delete fall back to sending the matching action to AudioCacheService in a start
	 * intent, so the request still reaches it.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A new id for each download-and-play request goes into building the play
						// pending intent.
						int id = UniqueIdGenerator.nextId();
						PendingIntent playIntent = Podcast_1585509637_1c2a6913b3.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, id);
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentUri(), false, true, playIntent);
						} else {
							// The fallback intent carries the same request as extras: the source
							// uri, autoplay on, and the pending intent to use.
							Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", true);
							intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1585509637_1c2a6913b3");
					}
				}
				return true;
			
			case MENU_ITEM_DOWNLOAD:
                if (audioCacheService != null) {
					audioCacheService.downloadAutoplay(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case MENU_ITEM_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
                return true;

            case MENU_ITEM_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

			case MENU_ITEM_PLAY:
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1585509637_1c2a6913b3");
				return true;

			case MENU_ITEM_STREAM:
				startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1585509637_1c2a6913b3");
				return true;
				
			case MENU_ITEM_PAUSE:
				// Pause applies only when the service's playlist and index match the shown track,
				// so another track playing is not paused from here.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
				
			case MENU_ITEM_STOP:
				// Stop is sent whenever the service plays this playlist, even if it is on a
				// different track than the one shown.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.synobex.order.quotes.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Rewind seeks the service to 0 and resets the saved position to 0. The bar and the
			// time text are reset only when the shown track is the one playing.
			case MENU_ITEM_REWIND:
                if (isPlaylistPlaying()) {
					audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPriority(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
	}

	/**
	 * Inflates the episode controls into the stub. With NO_ID the inflated root keeps its own id
	 * from the layout. The play button, the pause button and the buttons container are each
	 * registered for the context menu, so a long press on any of them opens the episode menu.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1585509637_1c2a6913b3_activity_title);
		
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(android.view.View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
	
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved once per instance; the value stays across onCreate calls only if the field was
		// already set.
		if (analyticsId == -1) {
			analyticsId = ThemeHelper.getActivityIndex(this, "com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3");
		}

		// Reads the index that onSaveInstanceState stored under "Track".
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// Reads TRACK_INDEX from the launch intent into a local, takes the manager's current
		// playlist, and shows that track.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
                playlist = Podcast_1585509637_1c2a6913b3_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyToolbarColor to take the tint from the theme.
		applyToolbarColor(-1);
	}

	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Entries are built only when the cache service is bound and a playlist exists. A downloadable
	 * track that is not cached gets the download and cancel entries, a stream entry for idle
	 * states, and pause or stop when the service is on it. Any other track gets play, pause and
	 * stop according to playback. Rewind and delete are added afterwards for either kind.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(getCurrentUri())) {
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
                        addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    String uri = getCurrentUri();
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
                        // Streaming is offered only in states where nothing is already streaming,
                        // downloading, done or playing. For example, QUEUED or NONE give true, and
                        // DOWNLOADING gives false.
                        boolean isStreamable = ((cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING) &&  (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING) && (cacheState != CacheItem.CacheState.PAUSED));
                        if (isStreamable) {
                            addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                        }
                    }
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService == null) {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
						}
					} else {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
						}
					}

				}
                // Rewind appears only once the bar is past zero, whether from live playback or a
                // restored position.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
                }
                // Delete appears whenever a cached copy exists, including for tracks that took the
                // play branch above.
                if (audioCacheService.isCached(getCurrentUri())) {
                    addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

	/**
	 * Keeps references to the items whose visibility later code toggles. With shareEnabled false
	 * the share item is removed from the menu; otherwise it is forced into the toolbar with its
	 * own icon.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The base activity calls this once ads may load; the content ad is loaded again into the same
	 * layout.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * setIntent makes later getIntent() calls, as in onStart, see the new extras. The manager's
	 * playlist replaces the current one only when it exists, and the track is shown only when the
	 * intent names an index.
	 */
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast_1585509637_1c2a6913b3_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			// Jumps to the playlist's current index when there is one. Otherwise it shows a toast:
			// one message when there is no current track, another when there is no playlist.
			case R.id.goto_current_track:
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;

			// Same request as the context menu's download entry, with the same fallback to a start
			// intent while the cache service is unbound.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadAutoplay(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.stop:
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.synobex.order.quotes.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPriority(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

			case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

			// Builds "title (author, album, date) uri", leaving out empty parts. For example,
			// title "E", artist "A", album "B" and no date give "E (A, B) " followed by the uri.
			// When no metadata is present, the result is "E " plus the uri. The date is included
			// only when DateParser can read it, and then in the abbreviated locale format.
			case R.id.share:
				String shareTitle = "";

				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						shareTitle = audioItem.title;
						String author = audioItem.artist;
						String album = audioItem.album;
						String dateString = audioItem.pubDate;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateString != null && dateString.length() > 0;

						if (hasAuthor || hasAlbum || hasDate) {
							shareTitle = shareTitle + " (";
							if (hasAuthor) {
								shareTitle += author;
								if (hasAlbum) {
									shareTitle += ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										shareTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								shareTitle += album;
								if (hasDate) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										shareTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									shareTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareTitle = shareTitle + ")";
						}
						shareTitle += " ";
						shareTitle += audioItem.uri;
					}
                    title = shareTitle;
				}

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The composed text fills the listening_to format string and goes out as a
				// plain-text send intent.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Go-to-current is visible only when the service's playlist equals this one, that playlist has
	 * a current index, and it differs from the shown track. For example, service on 3 while
	 * showing 5 shows the item; service on 5 while showing 5 hides it.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistEquals = playlist.isEqualTo(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoCurrentMenuItem.setVisible(playlistEquals && trackIndex != -1 && trackIndex != this.trackIndex);
            } else {
                gotoCurrentMenuItem.setVisible(false);
            }
        }

		// The download items need downloads enabled, a bound cache service and a playlist.
		// Download and cancel also need an uncached, downloadable item. Delete depends only on
		// whether the file is cached. Without those conditions, all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(currentUri));
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(downloadable && isDownloadable(currentUri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(downloadable && isQueuedOrDownloading(currentUri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(audioCacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    public void onResume() {
        super.onResume();
    }

	/**
	 * The shown index is stored under "Track" for onCreate to read back.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Resolves the playlist and shows the remembered track, or else the one named by the intent's
	 * TRACK_INDEX. It then reloads the play mode, binds both services, registers the receivers and
	 * prepares the seek bar.
	 */
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1585509637_1c2a6913b3_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			int trackIndex = this.trackIndex;
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);
		// The audio service is only bound here, not started. BIND_AUTO_CREATE creates it if
		// needed, and the START action and PLAYER_TYPE ride along in the bind intent.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.synobex.order.quotes.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, with BIND_IMPORTANT. Being started keeps it
		// running after onStop unbinds.
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// If the cache service is already connected, no callback will come, so the cache files
			// are selected and preloaded directly.
			if (cacheServiceConnected && audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1585509637_1c2a6913b3_cache.dat");
			}
		}
		// All three receivers register with the local broadcast manager, so they receive only
		// broadcasts sent inside this app's process. The null checks prevent double registration,
		// and onStop clears the fields again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.synobex.order.quotes.broadcast.STATE_CHANGED");
			filter.addAction("com.synobex.order.quotes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.synobex.order.quotes.broadcast.POSITION_CHANGED");
			filter.addAction("com.synobex.order.quotes.broadcast.TRACK_CHANGED");
			filter.addAction("com.synobex.order.quotes.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.synobex.order.quotes.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.synobex.order.quotes.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.synobex.order.quotes.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.synobex.order.quotes.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.DELETED");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.ERROR");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.LOADED");
			filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// With audioService usually still null at this point, this only finds the bar. The
		// connection callback calls it again once the service is available.
		setupSeekBar();
	}

	/**
	 * Asks the cache service to save, passing the current reference, which may be null. It then
	 * unbinds both services if they were bound or only requested, and unregisters the receivers.
	 * Cached views are dropped so they are looked up again after the next start.
	 */
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		
		if (cacheServiceConnected || cacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusText = null;
        seekBar = null;
	}

    /**
     * A toolbar color of -1 leaves the controls and header backgrounds unchanged. The text color
     * is then used as the accent, and -1 there falls back to the theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }
	
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
    /**
     * True whenever the service holds an equal playlist, whatever its player state and whichever
     * track it is on.
     */
    private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist());
    }
	
	/**
	 * Compares the playlist's own current index with the shown track. When the service's instance
	 * has been adopted, that index is the service's.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * Despite the name, this checks only that the service's playlist and index match the shown
	 * track. It is also true while paused or stopped on it, so callers add isPlaying or isPaused
	 * checks.
	 */
	private boolean isCurrentTrackPlaying() {
		if (audioService != null && playlist != null) {
			boolean playlistEquals = playlist.isEqualTo(audioService.getPlaylist());
			boolean trackEquals = audioService.currentIndex == trackIndex;
			return playlistEquals && trackEquals;
		}
		return false;
    }

    /**
     * An empty or null name never matches, so an empty current uri cannot match a broadcast.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }

	/**
	 * Returns an empty string when there is no playlist or the index is out of range. Every uri
	 * comparison in this class treats an empty value as no match.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}

	/**
	 * A download is offered unless the file is already queued, downloading, downloaded or playing.
	 * For example, NONE or PAUSED return true. Without the cache service the answer is false.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null) return false;

		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		return !((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING) || (cacheState == CacheItem.CacheState.DOWNLOADED) || (cacheState == CacheItem.CacheState.PLAYING));
	}

	/**
	 * True for QUEUED or DOWNLOADING; decides whether a cancel entry is shown.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) return false;

		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		return ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING));
	}

	/**
	 * Narrower than isQueuedOrDownloading: true only while bytes are actually arriving.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) return false;
		
		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		return (cacheState == CacheItem.CacheState.DOWNLOADING);
	}

    /**
     * STOPPED and READY clear the text. Every other state shows its own display text, looked up by
     * the state itself.
     */
    private void setStatusStyle(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDisplayText(this));
            }
        }
    }

	/**
	 * Free text that replaces the status line, such as errors, "deleted" or download byte counts.
	 */
	private void setStatusMessage(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void setTotalTime(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
			timeTotalText.setText(text);
        }
    }

	private void setCurrentTime(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Blinking starts only once the time text view has been found. The text is made visible
     * straight away so it begins in the shown phase.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (timeCurrentText != null) {
                blinkTimer.start();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. A click on the container acts as the button that is
     * currently visible: pause while playing, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always finds the bar again. If the service is prepared on the shown track, the bar uses the
     * service's duration and position and starts the once-a-second updater while playing.
     * Otherwise it shows the cache service's stored value for the uri, or 0. The listener attached
     * afterwards makes user drags seek the service only on the current track, but always updates
     * the time text and saves the dragged position. Without the audio service, none of this runs
     * beyond the lookup.
     */
    private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean playlistEquals = playlist != null && playlist.isEqualTo(audioService.getPlaylist());
                boolean isCurrentTrack = playlistEquals && audioService.currentIndex == trackIndex;
                if (audioService.isPrepared() && isCurrentTrack) {
                    // The maximum is set only in this branch. Otherwise showTrack has already set
                    // it from the item's duration times 1000.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatPosition(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    setTotalTime(duration > 0 ? FormatUtils.formatPosition(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (audioCacheService != null && audioItem != null) {
                        // The cache service's priority value for a uri serves as its saved
                        // playback position throughout this class.
                        int position = audioCacheService.getPriority(audioItem.uri);
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(FormatUtils.formatPosition(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playlistEquals = playlist != null && playlist.isEqualTo(audioService.getPlaylist());
                                boolean isCurrentTrack = playlistEquals && audioService.currentIndex == trackIndex;
                                if (isCurrentTrack) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(FormatUtils.formatPosition(progress));
                                if (audioCacheService != null) {
                                    audioCacheService.setPriority(getCurrentUri(), progress);
                                }
                            }
                        }
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Uses the isCurrentTrack value computed above, so another track playing leaves
                // the play button showing.
                updatePlayButtons((audioService.isPlaying() && isCurrentTrack));
            }
        }
    }

    /**
     * Chooses how the shown track plays. Local or missing files, and cached downloads, get a PLAY
     * intent. Uncached downloadable items either stream with a PLAY intent in STREAM mode, or
     * start a download that plays on completion in other modes, when isDownloadable allows. Live
     * streams and items that are neither local nor downloadable take no action. Every PLAY intent
     * carries the bar's position as SEEK_TO.
     */
    private void startPlayback(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The playlist is pushed and activated before the PLAY intent is sent, so its
				// TRACK_INDEX refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.hasLocalFile() || audioItem.isMissing()) {
                    Intent intent = new Intent("com.synobex.order.quotes.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
                    // The seek bar's current progress becomes the start position, and it is also
                    // stored as the item's priority once the cache service is bound. Example: the
                    // bar at 42000 sends SEEK_TO 42000 and saves 42000.
                    int position = getSeekPosition();
                    intent.putExtra("com.synobex.order.quotes.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setPriority(audioItem.uri, position);
                    }
                    setStatusStyle(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
				} else {
					if (!audioItem.trackType.isLiveStream() && audioItem.isDownloadable()) {
						if (audioCacheService != null) {
							if (audioCacheService.isCached(audioItem.uri)) {
                                Intent intent = new Intent("com.synobex.order.quotes.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.synobex.order.quotes.extra.SEEK_TO", position);
                                audioCacheService.setPriority(audioItem.uri, position);
                                // STREAMING is shown only if the service is already streaming this
                                // same file; PLAYING is shown otherwise.
                                setStatusStyle(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(intent);
                            } else {
								if (playMode == PlayMode.STREAM) {
                                    Intent intent = new Intent("com.synobex.order.quotes.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
                                    int position = getSeekPosition();
                                    intent.putExtra("com.synobex.order.quotes.extra.SEEK_TO", position);
                                    audioCacheService.setPriority(audioItem.uri, position);
                                    // The reverse choice from the cached case: PLAYING only when
                                    // the service is already playing this file from the cache,
                                    // STREAMING otherwise.
                                    setStatusStyle(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCachedPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                    startAudioService(intent);
                                } else if (isDownloadable(audioItem.uri)) {
									String uri = audioItem.uri;
									if (uri != null && uri.length() > 0) {
										// Downloads need external storage. When it is unavailable,
										// a toast explains why, and a failed downloadFile call
										// shows its own toast.
										if (StorageUtils.isExternalStorageAvailable()) {

                                            // The current bar position is saved first, so it is
                                            // restored when the download finishes and playback
                                            // starts.
                                            audioCacheService.setPriority(audioItem.uri, getSeekPosition());
                                            if (!audioCacheService.downloadFile(uri, false, true, Podcast_1585509637_1c2a6913b3.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, UniqueIdGenerator.nextId()))) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}

										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

    /**
     * Only the service's current track can be paused from here. The cache status is marked PAUSED
     * before the PAUSE intent goes out, so status reads return PAUSED immediately.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playlistEquals = playlist.isEqualTo(audioService.getPlaylist());
            boolean isCurrentTrack = playlistEquals && audioService.currentIndex == trackIndex;
            if (isCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.synobex.order.quotes.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }


    /**
     * An index that getItem rejects changes nothing, including trackIndex. A valid index becomes
     * the shown track, and the header, date, description and artist views are filled. Status,
     * saved position, duration, menus and playback state are then refreshed, and a Show Track
     * analytics event is recorded.
     */
    private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				this.trackIndex = trackIndex;
				String title = audioItem.title;
				String description = audioItem.description;
				String artist = "";
				String date = "";

                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    Date dateObj = DateParser.parse(audioItem.pubDate);
                    Date now = new Date();
                    if (dateObj != null) {
                        // The date is shown relative to now with minute resolution and abbreviated
                        // units. A date that DateParser cannot read is shown as the raw string.
                        date = (DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
                    } else {
                        date = audioItem.pubDate;
                    }
                }

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The count is one-based. For example, index 0 in a playlist of 10 fills
                    // x_of_y with 1 and 10.
                    String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(text);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // artist is always the empty string here, so the artist heading, line and text are
                // hidden.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateStatus(audioItem.uri);
                // The download bar stays visible only while this file is downloading; any other
                // status hides it.
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreProgress(audioItem.uri);
				if (audioItem.duration > 0) {
					setTotalTime(FormatUtils.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        // The item's duration is multiplied by 1000 for the bar's maximum. For
                        // example, 1800 becomes a maximum of 1800000.
                        seekBar.setMax(audioItem.duration * 1000);
                    }
				}

				updateGotoMenuItem();
				updateMenuItems();
                syncPlaybackState();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + ThemeHelper.getActivityName(this, analyticsId) + ")", "Show Track", audioItem.title);
			}
		}
	}

	/**
	 * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Positions of 0 or less leave the bar as it is, unlike setupSeekBar, which resets it to 0.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getPriority(uri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatPosition(position));
                }
            }
        }
    }

    private CacheItem.CacheState getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Applies the service's current player state to the buttons, blink, seek bar and status.
     * Unlike the STATE_CHANGED handler, it does not first check that the service is on the shown
     * track.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);
            AudioService.PlayerState state = audioService.playerState;
            if (state == AudioService.PlayerState.Playing) {
                setupSeekBar();
                startBlink();
                setStatusStyle(statusOrDefault(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlayerState.Paused) {
                stopBlink();
                setStatusStyle(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                startBlink();
                setStatusStyle(statusOrDefault(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlayerState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
                            // "Buffering" replaces the status line only for downloadable items
                            // that are not cached yet, which must come over the network.
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    private void updateStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            setStatusStyle(status);
        }
    }

    /**
     * The menu is invalidated only when visibility actually changes, which avoids rebuilding it on
     * every showTrack.
     */
    private void updateGotoMenuItem() {
		if (gotoCurrentMenuItem != null) {
			boolean visible = gotoCurrentMenuItem.isVisible();
			boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
			if (visible != newVisible) {
				gotoCurrentMenuItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Updates the three download items and collects whether any changed, then invalidates the menu
	 * once. Here cancel requires DOWNLOADING, while onPrepareOptionsMenu, which the invalidation
	 * triggers, recomputes all three with its own conditions. With no cache service or playlist,
	 * any visible item is hidden.
	 */
	private void updateMenuItems() {
		boolean updated = false;

		if (audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(currentUri));

            if (downloadMenuItem != null) {
                boolean newVisible = (downloadable && isDownloadable(currentUri));
                if (downloadMenuItem.isVisible() != newVisible) {
                    downloadMenuItem.setVisible(newVisible);
                    updated = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                boolean newVisible = (downloadable && isDownloading(currentUri));
                if (cancelDownloadMenuItem.isVisible() != newVisible) {
                    cancelDownloadMenuItem.setVisible(newVisible);
                    updated = true;
                }
            }
            if (deleteMenuItem != null) {
                boolean newVisible = audioCacheService.isCached(getCurrentUri());
                if (deleteMenuItem.isVisible() != newVisible) {
                    deleteMenuItem.setVisible(newVisible);
                    updated = true;
                }
            }
        } else {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                updated = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                updated = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                updated = true;
            }
        }

		if (updated) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Every branch except LOADED reacts only to the shown track's uri. LOADED reacts when either
	 * of the two cache files this screen selected has finished loading.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.synobex.order.quotes.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.synobex.order.quotes.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585509637_1c2a6913b3_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                 String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if ((uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))) {
                    updateMenuItems();
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if ((uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusStyle(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // With the audio service unbound or on another file, only the DOWNLOADED
                        // status is stored. Otherwise the service's position is saved with it.
                        int position = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) ? audioService.getCurrentPosition() : -1;
                        if (position != -1) {
                            // Saving the position together with the status lets the bar restore it
                            // the next time this episode is shown.
                            audioCacheService.setPriorityAndStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if ((uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The "deleted" message stays for 4500 ms. After that the status is
                        // recomputed from playback first and then from the cache, and the menus
                        // are refreshed.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusStyle(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusStyle(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusStyle(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusStyle(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1585509637_1c2a6913b3_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if ((uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))) {
                    setStatusStyle(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                } else {
                    return;
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FILE");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    String errorMessage = intent.getStringExtra("com.synobex.order.quotes.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusStyle(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FILE");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    String statusStr = intent.getStringExtra("com.synobex.order.quotes.extra.STATUS");
                    if (statusStr != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // CacheState constant. Every known state takes the default branch.
                        CacheItem.CacheState newState = CacheItem.CacheState.valueOf(statusStr);
                        switch (newState) {
                            default:
                                setStatusStyle(newState);
                                updateMenuItems();
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts from the audio service. State changes update the controls only
     * for the shown track. Positions are copied into the bar and saved, track changes follow the
     * service within this playlist, and errors mark the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.synobex.order.quotes.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.synobex.order.quotes.extra.STATE");
                int playerType = intent.getIntExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.synobex.order.quotes.extra.CURRENT_ITEM");

                boolean isCurrentTrack = false;
                // A state change counts only if it comes from a player with type 2, the playlist's
                // current index is the shown track, and the broadcast item is the same as the
                // playlist's current item.
                if (playerType == 2) {
                    if (playlist != null) {
                        isCurrentTrack = currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem());
                    }
                }

                if (isCurrentTrack) {
                    // valueOf throws if the STATE extra is missing or not a PlayerState name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                    updatePlayButtons(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing) {
                        setupSeekBar();
                        startBlink();
                        setStatusStyle(statusOrDefault(getCurrentUri(), CacheItem.CacheState.PLAYING));
                        updateGotoMenuItem();
                    } else if (state == AudioService.PlayerState.Paused) {
                        stopBlink();
                        setStatusStyle(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        setStatusStyle(statusOrDefault(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                } else {
                    // Any other player or track: the bar is reset, the play button is shown and
                    // the time text blinks.
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlink();
                }
            } else if ("com.synobex.order.quotes.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.synobex.order.quotes.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.synobex.order.quotes.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatPosition(position));
                    }
                    if (audioCacheService != null) {
                        // Each reported position is saved as the file's stored value, so reopening
                        // the episode resumes from it.
                        audioCacheService.setPriority(file, position);
                    }
                }
            } else if ("com.synobex.order.quotes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen.
            } else if ("com.synobex.order.quotes.broadcast.TRACK_CHANGED".equals(action)) {
                // A broadcast without an index reads as -1. Only a change in this screen's
                // playlist is followed.
                int newTrackIndex = intent.getIntExtra("com.synobex.order.quotes.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.synobex.order.quotes.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusStyle(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress for the shown file. With a known total, the byte counts go into both
     * the status text and the progress bar. The bar hides once progress reaches the maximum. With
     * an unknown total, only the downloaded size is shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.synobex.order.quotes.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.synobex.order.quotes.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.synobex.order.quotes.extra.TOTAL_BYTES", 0);
                    if (totalBytes > 0) {
                        setStatusMessage(FormatUtils.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts pass through the same bytesToProgress conversion, so
                        // their ratio on the bar follows the ratio of the byte counts.
                        int progress = FormatUtils.bytesToProgress(progressBytes);
                        int max = FormatUtils.bytesToProgress(totalBytes);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(max);
                            downloadProgressBar.setProgress(progress);
                            downloadProgressBar.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressText = FormatUtils.formatDownloadedBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }
                    updateMenuItems();
                }
            } else if ("com.synobex.order.quotes.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if ((uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))) {
                    setStatusStyle(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.synobex.order.quotes.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if ((uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))) {
                    String errorMessage = intent.getStringExtra("com.synobex.order.quotes.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusStyle(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
    /**
     * The pause control calls pausePlayback, which does nothing unless the service is on the shown
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Plays with the mode read from the preferences in onStart, then records a Play analytics
     * event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1585509637_1c2a6913b3");
        }
    }
}
