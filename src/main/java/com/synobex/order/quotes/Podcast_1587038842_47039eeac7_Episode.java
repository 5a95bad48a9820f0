/*
 * Shows one episode of a podcast playlist and drives its playback, download and cache controls. On
 * start the screen loads the playlist and shows the chosen track. It then binds to AudioService
 * for playback and to AudioCacheService for cache state and for a per-file position stored with
 * setPriority and read back with getPriority. Three local broadcast receivers keep the status
 * text, seek bar, play/pause buttons and menu items in step, and each receiver acts only when the
 * broadcast concerns the shown track's file or index. The field trackIndex is the shown track.
 * Many checks compare it with the service's currentIndex or with the playlist's current index to
 * decide whether the screen shows live playback or only a stored position. onStop saves the cache,
 * unbinds both services, unregisters the receivers and drops the cached seek bar and status views,
 * so the next onStart rebuilds all of them.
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

public class Podcast_1587038842_47039eeac7_Episode extends AndromoActivity {

    /**
     * A static helper shared by every instance of this screen; here it is only used by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Gates the download entries. When false, the context menu adds no download items, and
     * onPrepareOptionsMenu hides the download, cancel and delete options items even if
     * updateMenuItems made them visible.
     */
    private static boolean downloadEnabled;

    /**
     * A value of -1 means the analytics index has not been resolved. onCreate fills it in once,
     * and showTrack passes it to ThemeHelper.getActivityName to build the event category.
     */
    int analyticsId = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * audioServiceBound becomes true only in onServiceConnected, after a non-null service is
     * obtained. bindRequested is set as soon as a bind call is issued, so neither onStart nor
     * startAndBindService binds a second time while the connection is pending. onStop unbinds if
     * either flag is set.
     */
    private boolean audioServiceBound;
    private boolean bindRequested;
    private AudioService audioService;
    /**
     * These mirror the audio service flags for the cache service. cacheServiceStarted marks that
     * onStart has already started and bound it, and onStop clears both flags.
     */
    private boolean cacheServiceConnected;
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;

    /**
     * A value of -1 means no track is shown yet. Only showTrack (after a successful item lookup)
     * and the saved-state restore in onCreate assign this field, and onSaveInstanceState stores it
     * under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShare = false;

    /**
     * Replaced in onStart by the stored preference. A mode other than STREAM makes playTrack
     * download an uncached, downloadable item before playing it instead of streaming it.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private Playlist playlist;
    private int toolbarColor;
    /**
     * The tint for icons and header texts until applyToolbarColor replaces it with the theme's
     * color or with the swatch text color.
     */
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * Runs the delayed status restore that follows a cache DELETED broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * These references are captured in onCreateOptionsMenu and stay null until the menu exists, so
     * every updater checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    private SeekBar seekBar;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Flipped on every blink tick, so the time view alternates between visible and invisible.
     */
    private boolean timeVisible;

    // toggles the current time view on every tick so that it blinks
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime or another lookup has resolved currentTimeView.
            // stopBlink sets the view back to VISIBLE, so it is not left hidden on an odd tick.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Used on the play button. updateControlButtons also puts it on the buttons container whenever
     * the track is not playing, so a tap on the container starts playback in the preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);

            // The returned title is not used here; the event itself carries fixed category, action
            // and label strings.
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587038842_47039eeac7");
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * updateControlButtons puts this listener on the buttons container while the track plays, so
     * the same container tap pauses instead of plays.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Polls the service once a second. It reschedules itself through seekBar.postDelayed only
     * while the service is playing, so a pause ends the loop after one last refresh. The bar moves
     * only when the service holds the same playlist and its currentIndex equals trackIndex.
     * Otherwise the bar keeps whatever stored position was shown.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null &&
                        (audioService.isPlaying() ||
                         audioService.isPaused())) {
                    boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == trackIndex;
                    if (isCurrentTrack) {
                        int position = audioService.getCurrentPosition();
                        // A non-positive position is shown as the start: a position of 0 sets the
                        // bar to 0 and the text to "0:00".
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(FormatUtils.formatPosition(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reconciles this screen's playlist with the one the service already holds, then refreshes the
     * seek bar, the menu and the blink state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder binder = (LocalBinder)iBinder;
            // The binder carries a reference to the service. If get() yields null, the method
            // returns without marking the service bound, so the bind flags stay as they were.
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null)
                return;

            audioServiceBound = true;

            updateSeekBar();

            // There are three cases. If the service holds nothing, it takes this playlist and
            // playerType 2. If it holds the same playlist, this screen adopts the service's
            // instance. If it holds a different playlist that is preparing, playing or paused,
            // that playlist is left alone; in any other state it is replaced.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes playlist.getCurrentIndex report
                        // the track the service is on, which isCurrentTrack and the goto-track
                        // item depend on.
                        playlist = servicePlaylist;
                    } else {
                        AudioService.PlayerState playerState = servicePlaylist.playerState;
                        if (playerState != AudioService.PlayerState.Preparing
                                && playerState != AudioService.PlayerState.Playing
                                && playerState != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Forces onPrepareOptionsMenu to run again now that a service is available for the
                // goto-track and download visibility checks.
                supportInvalidateOptionsMenu();
                // Compares the playlist's current index (possibly the service's instance), so
                // returning to a paused episode resumes the blinking time display.
                boolean isCurrentTrack = audioService != null && playlist.getCurrentIndex() == trackIndex;
                if (isCurrentTrack) {
                    if (audioService.playerState == AudioService.PlayerState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null &&
                            item.isSameItem(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // With no playlist of its own yet, the screen adopts the service's playlist only
                // if playerType is 2 and the playlist's recorded activity class name equals this
                // class's name or is contained in it; it then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() > 0 &&
                        audioService.playerType == 2) {
                    String className = getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) ||
                        className.contains(servicePlaylist.classNameSuffix)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service is connected, the screen loads cache files, shows the shown track's
     * cache status and stored position, and refreshes the download menu items.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder binder = (LocalBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and preloads this podcast's own cache file.
                // onStart repeats the same two calls when the service is already connected, and
                // the LOADED branch of AudioCacheServiceReceiver reacts to exactly these two
                // names.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1587038842_47039eeac7_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateStatus(currentItem.uri);
                        // When the service is already on this track, updateSeekBar and
                        // progressUpdater supply the live position. Only otherwise is the stored
                        // position restored, so a stale value does not overwrite live progress.
                        boolean isCurrentTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex;
                        if (!isCurrentTrack)
                            restoreProgress(currentItem.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Receives the audio service's local broadcasts about player state, position, track changes
     * and errors, and applies those that concern this screen's track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.synobex.order.quotes.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.synobex.order.quotes.extra.STATE");
                int playerType = intent.getIntExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.synobex.order.quotes.extra.CURRENT_ITEM");
                // All five conditions must hold for the state to belong to this screen: the player
                // type is 2, a playlist exists, the broadcast carries an item, the playlist's
                // current index is the shown track, and that item matches the playlist's current
                // item. Anything else falls to the reset branch below.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameItem(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if stateStr is null or is not a PlayerState name, so the
                    // broadcast must always carry a valid state extra.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                    CacheItem.CacheState cacheState;
                    updateControlButtons(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        // The cache's own state wins unless it is NONE. For example, if the cache
                        // reports DOWNLOADING for this file, that text is shown; with no cache
                        // service, or NONE, PLAYING is shown.
                        cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.PlayerState.Paused) {
                        startBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlink();
                        cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if ((audioItem.isDownloadable()) &&
                                        (audioCacheService == null ||
                                        !audioCacheService.isCached(audioItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    setStatusFromCache(cacheState);
                    // Parses stateStr again and gets the same value as state, so the goto-track
                    // item is refreshed only in the Playing case, when playback may have reached a
                    // different index.
                    if (AudioService.PlayerState.valueOf(stateStr) == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // not my player
                    resetProgress();
                    updateControlButtons(false);
                    stopBlink();
                }
            } else if ("com.synobex.order.quotes.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.synobex.order.quotes.extra.FILE");
                // The position is also stored as the file's priority, so a later restoreProgress
                // or updateSeekBar shows it even after playback moves on.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.synobex.order.quotes.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatPosition(position));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setPriority(file, position);
                }
            } else if ("com.synobex.order.quotes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.synobex.order.quotes.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field. The comparison reads the field through the outer
                // instance, so showTrack runs only when the service has moved to a different
                // index of this screen's playlist.
                int trackIndex = intent.getIntExtra("com.synobex.order.quotes.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1587038842_47039eeac7_Episode.this.trackIndex && isPlaylistActive())
                    showTrack(trackIndex);
            } else if ("com.synobex.order.quotes.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound. The broadcast is not filtered by file or
                // track.
                if (audioService != null)
                    setStatusFromCache(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Receives the file downloader's local broadcasts and updates the status text, the download
     * progress bar and the menu for the shown track's file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.synobex.order.quotes.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                // Matches the broadcast's source URI against the shown track's uri. getCurrentFile
                // returns an empty string when no track is shown, and the length check means an
                // empty extra never matches.
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.synobex.order.quotes.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.synobex.order.quotes.extra.TOTAL_BYTES", 0);
                    // ProgressBar takes int values, so both byte counts pass through
                    // FormatUtils.bytesToProgress before setMax and setProgress. The bar hides
                    // itself once the converted progress reaches the converted total.
                    if (total > 0) {
                        String progressStr = FormatUtils.formatDownloadProgress(
                                        context,
                                        progress,
                                        total,
                                        context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressStr);
                        int intProgress = FormatUtils.bytesToProgress(progress);
                        int intTotal = FormatUtils.bytesToProgress(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(intTotal);
                            downloadProgress.setProgress(intProgress);
                            downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressStr = FormatUtils.formatDownloadedBytes(
                                context,
                                progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressStr);
                    }
                    // Called on every progress tick. updateMenuItems invalidates the menu only
                    // when a visibility actually changes, so steady ticks cost no redraw.
                    updateMenuItems();
                }
            } else if ("com.synobex.order.quotes.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatusFromCache(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.synobex.order.quotes.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    // A non-empty message from the downloader is shown inside the error template.
                    // Otherwise the generic ERROR display text is used.
                    String error = intent.getStringExtra("com.synobex.order.quotes.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        setStatusFromCache(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives the cache service's local broadcasts and keeps the status text, menu and stored
     * position in step with the cache state of the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.synobex.order.quotes.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.synobex.order.quotes.extra.FILENAME");
                // Only the two cache files that this screen selects and preloads count. The
                // concatenation builds the same name that preloadFile was given.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                         filename.equals("" + "Podcast_1587038842_47039eeac7" + "_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are handled alike: hide the bar,
                // update the menu, show DOWNLOADED and record the state in the cache.
                final String file = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusFromCache(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 stands for "no position known" when the audio service is not bound
                        // or is on another file. In that case only the status is stored, and any
                        // saved position is kept.
                        int position = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) ? audioService.getCurrentPosition() : -1;
                        if (position != -1)
                            audioCacheService.setPriorityAndStatus(file, position, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted message for 4.5 seconds, then replaces it with the live player
                // state or the file's cache state. A toast is also shown.
                String file = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // handler is a final field created with the instance, so this check always
                    // passes.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The order is playing, then paused, then the cache's status. If
                                // onStop ran during the delay, both services are null and only
                                // updateMenuItems runs, which then hides the download, cancel and
                                // delete items.
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusFromCache(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusFromCache(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null) {
                                        setStatusFromCache(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusFromCache(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1587038842_47039eeac7_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                            .show();
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatusFromCache(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.ERROR".equals(action)) {
                // This branch and STATUS_CHANGE read the file from the FILE extra, while the other
                // branches read FROM_URI.
                String file = intent.getStringExtra("com.synobex.order.quotes.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.synobex.order.quotes.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        setStatusFromCache(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.synobex.order.quotes.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusStr = intent.getStringExtra("com.synobex.order.quotes.extra.STATUS");
                    if (statusStr != null) {
                        // valueOf throws on a status string that is not a CacheState name, so the
                        // sender must use enum names.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
                        setStatusFromCache(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Resolves the seek bar lazily. onStop clears the field, so the first call after a restart
     * looks the view up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Acts only when the time view has been resolved. Forcing it VISIBLE afterwards prevents a
     * stop on an invisible tick from leaving the time hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the cache service's status for the file, or the fallback when there is no service or
     * the status is NONE. For example, fallback PLAYING with a DOWNLOADED file gives DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(file);
        }
        if (status != CacheItem.CacheState.NONE)
            return status;
        return fallback;
    }

    /**
     * A textColor of -1 means "take it from the theme". The toolbar_theme attribute is resolved,
     * and if it resolves to 0 the previous toolbarTextColor is kept. Any other value is used as
     * is. The chosen color then tints the play and pause icons and the five header texts.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.resolveColor(ThemeUtils.getResourceId(this, toolbarTheme));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);
    }

    /**
     * The service is started before it is bound, so it keeps running after onStop unbinds. If a
     * connection already exists, no new onServiceConnected call will come, so the seek bar is
     * refreshed right away instead.
     */
    private void startAndBindService(Intent startIntent) {
        startService(startIntent);
        if (!audioServiceBound) {
            bindRequested = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips ids already present, so a branch that reaches the same item twice does not duplicate
     * it. Each item goes into group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resID) {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, resID);
    }

    /**
     * STOPPED and READY clear the status text. Every other state shows its display text. The
     * status view is resolved lazily because onStop clears it.
     */
    private void setStatusFromCache(CacheItem.CacheState status) {
        if (statusView == null)
            statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            if (status == CacheItem.CacheState.STOPPED ||
                    status == CacheItem.CacheState.READY)
                statusView.setText("");
            else
                statusView.setText(status.getDisplayText(this));
        }
    }

    /**
     * Switches between play and pause in one place: the visible button and the listener on the
     * whole buttons container. Passing false shows play and makes a container tap start playback.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(
                    playing ?
                            pauseClickListener :
                            playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * False without a cache service. It is also false while the file is queued, downloading,
     * downloaded or playing, so states such as NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return (
                status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING
        );
    }

    /**
     * Broader than isDownloading because it also counts QUEUED. The context menu and
     * onPrepareOptionsMenu use this check for cancel, while updateMenuItems uses isDownloading.
     */
    private boolean isDownloadPending(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return (
                status == CacheItem.CacheState.QUEUED ||
                        status == CacheItem.CacheState.DOWNLOADING
        );
    }

    private boolean isDownloading(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return (
                status == CacheItem.CacheState.DOWNLOADING
        );
    }

    /**
     * True when the bound service holds the same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return  audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds to isPlaylistActive the condition that the service's currentIndex is the shown track.
     * Pause, stop and rewind only act on the screen's track through this check.
     */
    private boolean isCurrentTrackActive() {
        boolean isCurrentPlaylist = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isCurrentPlaylist &&
                audioService.currentIndex == trackIndex;
        return isCurrentTrack;
    }

    /**
     * Uses the playlist's own current index and needs no service, so it can be true before binding
     * or after unbinding.
     */
    private boolean isCurrentTrack() {
        return
            playlist != null &&
            playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Null or empty names never match, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(String file) {
        return  file != null &&
                file.length() > 0 &&
                file.equals(getCurrentFile());
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex, including while
     * trackIndex is -1 if getItem returns null for it.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                file = item.uri;
        }
        return file;
    }

    /**
     * NONE stands for "unknown" when the cache service is not connected.
     */
    private CacheItem.CacheState getCacheStatus(String file) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(file);
        }
        return state;
    }

    private void setStatusMessage(String message) {
        if (statusView == null)
            statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows the service's current state in the buttons, blink and status. Unlike the STATE_CHANGED
     * receiver, it does not check that the service is on this track. The Preparing branch changes
     * the status text only for an uncached, downloadable item.
     */
    private void updateFromService() {
        if (audioService == null)
            return;

        AudioService.PlayerState state = AudioService.PlayerState.Stopped;
        CacheItem.CacheState cacheState;

        // The buttons follow the service's isPlaying flag even if another track is playing.
        updateControlButtons(audioService.isPlaying());

        state = audioService.playerState;
        if (state == AudioService.PlayerState.Playing) {
            updateSeekBar();
            stopBlink();
            cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
            setStatusFromCache(cacheState);
        } else if (state == AudioService.PlayerState.Paused) {
            startBlink();
            cacheState = CacheItem.CacheState.PAUSED;
            setStatusFromCache(cacheState);
        } else if (state == AudioService.PlayerState.Stopped) {
            resetProgress();
            stopBlink();
            cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
            setStatusFromCache(cacheState);
        } else if (state == AudioService.PlayerState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null &&
                        (audioItem.isDownloadable()) &&
                        (audioCacheService == null ||
                                !audioCacheService.isCached(audioItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Puts the bar and the time text back at the start. It is used when playback stops or when the
     * broadcast is for another player.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again. There are two paths: live, when the service is prepared and
     * on this track, sets max and position from the service; stored, in every other case, shows
     * the cache's saved position. The listener is replaced on each call, and at the end the
     * buttons show pause only if this track is the one playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == trackIndex;

        if (audioService.isPrepared() && isCurrentTrack) {
            // The bar's max comes from the service's duration, so bar values and service positions
            // share one unit and can be passed to seekTo unchanged.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getCurrentPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatPosition(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(FormatUtils.formatPosition(duration));
            } else {
                setTotalTime("0:00");
            }

            // Starts the once-a-second poll, which stops by itself when playback stops.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);

        } else {
            AudioItem item = null;
            if (playlist != null)
                item = playlist.getItem(trackIndex);
            if (audioCacheService != null && item != null) {
                int position = audioCacheService.getPriority(item.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatPosition(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without a cache service or an item, only the bar is reset; the time text keeps
                // its old value.
                seekBar.setProgress(0);
            }
        }

        // A user drag seeks the player only when the service is on this track. In every case the
        // time text and the stored position follow the drag, so a later playTrack starts from
        // there through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == trackIndex;
                    if (isCurrentTrack)
                        audioService.seekTo(progress);
                    setCurrentTime(FormatUtils.formatPosition(progress));
                    if (audioCacheService != null)
                        audioCacheService.setPriority(getCurrentFile(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updateControlButtons(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Shows the item at the given index and makes it the shown track. An index with no item
     * returns before trackIndex changes, so the previous track stays shown.
     */
    private void showTrack(final int trackIndex) {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        this.trackIndex = trackIndex;
        final String title = item.title;
        final String description = item.description;
        String pubDate = "";
        // A parseable date becomes a relative span at minute resolution with abbreviated units and
        // months. A date DateParser cannot read is shown exactly as stored.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date date = DateParser.parse(item.pubDate);
            Date now = new Date();
            if (date != null) {
                pubDate = DateUtils.getRelativeTimeSpanString(
                    date.getTime(),
                    now.getTime(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                pubDate = item.pubDate;
            }
        }

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        TextView counterText = (TextView)findViewById(R.id.track_text);
        String counter;
        // The counter is 1-based: index 2 in a playlist of 10 items passes 3 and 10 to the x_of_y
        // string.
        if (this.trackIndex == -1 || playlist == null) {
            if (counterText != null)
                counterText.setVisibility(View.GONE);
        } else {
            counter = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (counterText != null) {
                counterText.setText(counter);
                counterText.setVisibility(View.VISIBLE);
            }
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(pubDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null)
                dateText.setVisibility(View.GONE);
        }

        // A null description shows the no_description text. An empty one is shown as is.
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
            if (description == null) {
                descriptionText.setText(getString(R.string.no_description));
            } else
                descriptionText.setText(description);
        }

        String artist = "";
        View artistLine = null;
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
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

        // The status comes first, then the download bar, which stays visible only while this file
        // is downloading, then the stored position from the cache.
        updateStatus(item.uri);
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();
        restoreProgress(item.uri);

        // item.duration is scaled by 1000 for the bar's max, so a duration of 1800 gives a max of
        // 1800000. formatDuration gets the unscaled value.
        if (item.duration > 0) {
            setTotalTime(FormatUtils.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();
        // Runs after the stored values so that, when a service is bound, its state has the last
        // word on buttons and status.
        updateFromService();

        getActivityTitleForAnalytics();
        Analytics.trackEvent(
            "Podcast (" + ThemeHelper.getActivityName(this, analyticsId) + ")",
            "Show Track",
            title);
    }

    /**
     * Does nothing without a cache service, so the previous status text stays.
     */
    private void updateStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            setStatusFromCache(status);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Moves the bar only for a stored position above 0. A position of 0, or -1 without a cache
     * service, leaves the bar as it was.
     */
    private void restoreProgress(String file) {
        int position = -1;
        if (audioCacheService != null)
            position = audioCacheService.getPriority(file);
        if (position > 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatPosition(position));
            }
        }
    }

    /**
     * The goto-track item is visible only when a track is shown, the service holds this playlist
     * and the playlist's current track is a different one. The menu is invalidated only when the
     * visibility actually flips.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean currentState = gotoTrackItem.isVisible();
            boolean newState =
                audioService != null &&
                trackIndex != -1 &&
                isPlaylistActive() &&
                !isCurrentTrack();
            if (currentState != newState) {
                gotoTrackItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows download when the item is downloadable, not cached and canDownload agrees; cancel when
     * it is downloading; delete when cached. Without a cache service or playlist all three are
     * hidden. downloadEnabled is not consulted here, but the invalidate this triggers runs
     * onPrepareOptionsMenu, which applies it.
     */
    private void updateMenuItems() {
        boolean refresh = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean allowDelete = audioCacheService.isCached(file);
            boolean allowDownload = false;
            if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isCached(file)) {
                allowDownload = true;
            }
            if (downloadItem != null) {
                boolean oldState = downloadItem.isVisible();
                boolean newState = allowDownload && canDownload(file);
                if (oldState != newState) {
                    downloadItem.setVisible(newState);
                    refresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldState = cancelDownloadItem.isVisible();
                boolean newState =
                        allowDownload &&
                        isDownloading(file);
                if (oldState != newState) {
                    cancelDownloadItem.setVisible(newState);
                    refresh = true;
                }
            }
            if (deleteItem != null) {
                boolean oldState = deleteItem.isVisible();
                boolean newState =
                        allowDelete;
                if (oldState != newState) {
                    deleteItem.setVisible(newState);
                    refresh = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }
        if (refresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Acts only when the service is on this track. The cache is marked PAUSED before the PAUSE
     * action is sent through startService, so the status is right before the service's own
     * STATE_CHANGED broadcast arrives.
     */
    private void pausePlayback() {
        if (isCurrentTrackActive()) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            startService(new Intent(
                    "com.synobex.order.quotes.audio.action.PAUSE",
                    null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The order of checks decides how the track plays. A local file or asset plays directly. A
     * live stream or a non-downloadable item does nothing. With no cache service, a toast is
     * shown. A cached file plays from the cache. In STREAM mode the file streams. In any other
     * mode the file is downloaded with autoplay. Each play path sends a PLAY intent with the track
     * index, player type 2 and the bar's position.
     */
    private void playTrack(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The playlist is handed over before the PLAY intent, so the TRACK_INDEX extra refers to
        // this screen's playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        Intent intent;
        int position;
        if (item.hasLocalFile() || item.isAsset()) {
            intent = new Intent(
                    "com.synobex.order.quotes.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
            position = getSeekPosition();
            intent.putExtra("com.synobex.order.quotes.extra.SEEK_TO", position);
            if (audioCacheService != null)
                audioCacheService.setPriority(item.uri, position);
            // The status is set before the service confirms, and a later STATE_CHANGED broadcast
            // replaces it.
            setStatusFromCache(CacheItem.CacheState.PLAYING);
            startAndBindService(intent);
            return;
        }

        if (item.trackType.isLiveStream() || !item.isDownloadable())
            return;

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (audioCacheService.isCached(item.uri)) {
            intent = new Intent(
                    "com.synobex.order.quotes.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
            position = getSeekPosition();
            intent.putExtra("com.synobex.order.quotes.extra.SEEK_TO", position);
            audioCacheService.setPriority(item.uri, position);
            // Shows STREAMING only if the service is already on this file and streaming it;
            // otherwise PLAYING.
            setStatusFromCache(
                    audioService != null &&
                    isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isStreaming() ?
                            CacheItem.CacheState.STREAMING :
                            CacheItem.CacheState.PLAYING);
            startAndBindService(intent);
            return;
        }

        if (mode == PlayMode.STREAM) {
            intent = new Intent(
                    "com.synobex.order.quotes.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
            position = getSeekPosition();
            intent.putExtra("com.synobex.order.quotes.extra.SEEK_TO", position);
            audioCacheService.setPriority(item.uri, position);
            // The reverse of the cached case: shows PLAYING only if the service is already on this
            // file and playing it from the cache; otherwise STREAMING.
            setStatusFromCache(
                    audioService != null &&
                    isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isCachedPlayback() ?
                            CacheItem.CacheState.PLAYING :
                            CacheItem.CacheState.STREAMING);
            startAndBindService(intent);
            return;
        }

        // otherwise download the file before playing it
        if (canDownload(item.uri)) {
            String file = item.uri;
            if (file != null && file.length() > 0) {
                // The current position is stored before the download starts, so playback can
                // resume there once downloadAutoplay finishes. A false result means the download
                // could not start. If canDownload fails, for example because the file is already
                // queued, nothing happens and no message is shown.
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setPriority(item.uri, getSeekPosition());
                    if (!audioCacheService.downloadAutoplay(file, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
                                .show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The numeric ids match those given to addMenuItem in onCreateContextMenu. Ids this screen
     * does not handle go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem currentItem;
        switch (item.getItemId()) {
            case 15: // play
                playTrack(playMode);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587038842_47039eeac7");
                return true;
            // Builds a PendingIntent that plays this track, then asks the cache service to
            // download the current file with it. When the service is not bound, the same request
            // goes out as a DOWNLOAD action with the data in extras.
            case 11: // download and play
                if (playlist != null &&
                        (currentItem = playlist.getItem(trackIndex)) != null) {
                    // The request code is generated fresh for each request and built into the
                    // PendingIntent that starts playback when the download completes.
                    int requestCode = UniqueIdGenerator.nextId();
                    PendingIntent autoplayIntent =
                        Podcast_1587038842_47039eeac7.createPlayPendingIntent(
                            this, playlist, trackIndex, currentItem.title, requestCode);

                    if (audioCacheService != null)
                        audioCacheService.downloadFile(getCurrentFile(), false, true, autoplayIntent);
                    else {
                        intent = new Intent(
                            "com.synobex.order.quotes.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", true);
                        intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                    }

                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587038842_47039eeac7");
                }
                return true;
            // A plain download without autoplay, sent directly or as a DOWNLOAD intent, like the
            // options menu entry.
            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.downloadAutoplay(getCurrentFile(), false);
                } else {
                    intent = new Intent(
                        "com.synobex.order.quotes.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case 14: // stream
                playTrack(PlayMode.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587038842_47039eeac7");
                return true;
            // Seeks the service to 0 and clears the stored position of the playlist's current
            // item, which may differ from the shown track. The bar is reset only when the shown
            // track is the live one.
            case 18: // rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setPriority(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 16: // pause
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            // STOP goes through startService with an action intent rather than a direct call on
            // the bound service.
            case 17: // stop
                if (isPlaylistActive()) {
                    intent = new Intent(
                        "com.synobex.order.quotes.audio.action.STOP",
                        null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent(
                        "com.synobex.order.quotes.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the episode controls, wires the play and pause buttons and context menus, resolves
     * the analytics index, restores the saved track, loads the ad, routes volume keys and applies
     * the toolbar colors. Binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1587038842_47039eeac7_activity_title);

        // View.NO_ID tells the stub not to override the id of the inflated layout's root. If
        // inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button, the pause button or the buttons container opens the
            // menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1)
            analyticsId = ThemeHelper.getActivityIndex(this, "com.synobex.order.quotes.Podcast_1587038842_47039eeac7");

        // The saved index is put into the field even when it cannot be shown yet. onStart calls
        // showTrack with it once the playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local shadows the field; showTrack assigns the field itself when the item
                // exists.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1587038842_47039eeac7_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the volume keys change the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyToolbarColor(-1);
    }

    /**
     * Only the header is set unless both a cache service and a playlist are present. For a
     * downloadable, uncached item, the menu offers download choices, cancel, stream, pause and
     * stop. Otherwise it offers play, pause and stop. Both branches then add rewind when the bar
     * is past 0 and delete when the file is cached.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null &&
                    currentItem.isDownloadable() &&
                    !audioCacheService.isCached(getCurrentFile())) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloadPending(getCurrentFile()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                boolean canStream = false;
                // The outer check already guarantees a cache service, so canStream depends only on
                // the file's state. Streaming is offered unless the file is streaming,
                // downloading, downloaded, playing or paused.
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(getCurrentFile());
                    if (state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING &&
                            state != CacheItem.CacheState.PAUSED)
                        canStream = true;
                }
                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // With no service, isCurrentTrackActive returns false, so the condition
                // short-circuits before isPlaying and play is always added.
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isCurrentTrackActive()) {
                        if (audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                    }
                    if (isCurrentTrackActive()) {
                        if (audioService.isPlaying() || audioService.isPaused())
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            if (seekBar != null &&
                    seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentFile()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so that later updates can
     * change their visibility without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replacing the stored intent makes later getIntent calls see the new extras. The playlist is
     * refreshed from the manager only when it returns one, and the track is shown only for a given
     * index.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1587038842_47039eeac7_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Options actions mostly repeat the context menu actions, using the menu resource ids instead
     * of numeric ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setPriority(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent(
                            "com.synobex.order.quotes.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadAutoplay(getCurrentFile(), false);
                } else {
                    intent = new Intent(
                        "com.synobex.order.quotes.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent(
                            "com.synobex.order.quotes.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current track. A playlist without a current index, or no
            // playlist at all, gives a toast with the matching error text.
            case R.id.goto_current_track:
                int trackIndex = -1;
                int errorStringResId = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    } else {
                        errorStringResId = R.string.no_current_track;
                    }
                } else {
                    errorStringResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorStringResId, Toast.LENGTH_LONG)
                    .show();
                return true;
            // Builds the text to share. For title "T", artist "A", album "B" and no date, it
            // becomes "T (A, B) " followed by the item's uri. Without a playlist the activity
            // title is used, and when the item is missing the text is empty.
            case R.id.share:
                String title = getTitle().toString();
                AudioItem shareItem = null;
                if (playlist != null) {
                    shareItem = playlist.getItem(this.trackIndex);
                    if (shareItem != null) {
                        title = shareItem.title;
                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String pubDate = shareItem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum)
                                    title += ", " + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            title += ")";
                        }
                        title += " ";
                        title += shareItem.uri;
                    } else {
                        title = "";
                    }
                }
                // The text goes out through the standard ACTION_SEND with a plain-text type,
                // wrapped in the listening_to string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The goto item needs a bound service holding this playlist and a current index that is set
     * and differs from the shown track. The download, cancel and delete items use the same rules
     * as updateMenuItems, but they are also gated by downloadEnabled, and cancel uses the broader
     * pending check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(
                    isCurrentPlaylist &&
                    currentTrack != -1 &&
                    currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean allowDownload = false;
            boolean allowDelete = audioCacheService.isCached(file);
            if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isCached(file)) {
                allowDownload = true;
            }
            if (downloadItem != null)
                downloadItem.setVisible(allowDownload && canDownload(file));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(allowDownload && isDownloadPending(file));
            if (deleteItem != null)
                deleteItem.setVisible(allowDelete);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1587038842_47039eeac7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper with the "material" argument.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the shown index under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * The order is load the playlist, show the track, read the play mode, bind the audio service,
     * start and bind the cache service, register the three receivers, then refresh the seek bar.
     * Each step is guarded so that a second onStart without an onStop in between does not bind or
     * register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast_1587038842_47039eeac7_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // This binds without starting the service; BIND_AUTO_CREATE creates it if needed. The
        // START intent carries player type 2. bindRequested blocks further bind calls until onStop
        // clears it.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.synobex.order.quotes.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. If it is already connected, the two cache files are selected and preloaded again
        // instead.
        if (!cacheServiceConnected && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent startIntent = new Intent(
                "com.synobex.order.quotes.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceConnected && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1587038842_47039eeac7_cache.dat");
            }
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process. Each receiver
        // is created and registered once per start, and onStop clears the field so the next start
        // registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.synobex.order.quotes.broadcast.STATE_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.POSITION_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.TRACK_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.synobex.order.quotes.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.synobex.order.quotes.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.synobex.order.quotes.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.synobex.order.quotes.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.DELETED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.ERROR");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.LOADED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Returns early if the audio service is not connected yet; onServiceConnected calls it
        // again once the binding completes.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save request gets the cache service reference before it is cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds whenever a bind was issued, even one that has not connected yet, and resets both
        // flags so the next onStart binds again.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            bindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected || cacheServiceStarted) {
            unbindService(audioCacheServiceConnection);

            cacheServiceConnected = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the cached views makes the lazy lookups find them again after a restart.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A background of -1 leaves the controls and episode header uncolored. The text color always
     * goes to applyToolbarColor, where -1 means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout audioControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControlsLayout != null) {
                audioControlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }
}
