/*
 * Runs playlist work in an IntentService. LOAD reads a stored playlist file, EXPAND rebuilds the
 * current playlist with tracks from four string-array resources, SAVE writes the current playlist,
 * and CANCEL stops work already under way. Every request is queued onto one worker thread, but
 * CANCEL is also acted on at delivery in onStartCommand on the main thread, through the volatile
 * cancelled flag and the loader and expander fields. The steps pass data through the static
 * currentPlaylist, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Every step
 * records its status through setStatus and ends with a local broadcast.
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

/**
 * Background worker for the playlist actions LOAD, EXPAND, SAVE and CANCEL. Each status change is
 * also written to shared preferences so the static is* helpers can read it without a service
 * instance. Results go out as local broadcasts.
 */
public class Podcast_1587038842_47039eeac7_PlaylistManager
    extends IntentService {
    /**
     * Broadcast actions start with the class-specific text that getActionPrefix returns, while
     * extra keys use the shorter PlaylistManager prefix. Receivers and callers must use these
     * exact strings.
     */
    private static final String BROADCAST_ERROR = "com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.synobex.order.quotes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.synobex.order.quotes.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.synobex.order.quotes.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.synobex.order.quotes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.synobex.order.quotes.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.synobex.order.quotes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.synobex.order.quotes.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.synobex.order.quotes.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.synobex.order.quotes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Shared across intents and instances: a successful LOAD or EXPAND replaces it, and EXPAND and
     * SAVE act on whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate. All results go through LocalBroadcastManager, so only receivers in this
     * app's process get them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent runs on the
     * worker thread. Only ever set to true, so later intents handled by this instance report
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * These hold the builder and loader of the step now running so that onStartCommand and
     * onDestroy on the main thread can cancel them. Each new step replaces them, and the shown
     * code never sets them back to null.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value written by setStatus. sendErrorBroadcast and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses the name given to super to label its worker thread.
     */
    public Podcast_1587038842_47039eeac7_PlaylistManager() {
        super("Podcast_1587038842_47039eeac7_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without the extra, LOAD would
     * use a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action must match the LOAD string tested in onHandleIntent, or the intent is
        // ignored.
        Intent intent = new Intent("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.action.LOAD", null, context, Podcast_1587038842_47039eeac7_PlaylistManager.class);
        // The keys equal EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS. The value must be a long (0L)
        // because onHandleIntent reads it with getLongExtra, which returns the default for an int
        // extra. An int 0 here would bring back the one-day limit.
        intent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on stale, missing, unreadable, cancelled or failed input. The first three set
     * their own status. Cancelled or failed returns leave the caller's LOADING status as it is.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long now = 0L;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // now is taken before load, so the age test measures from the moment loading
                // began.
                now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
                    return playlist;
                }
                // A stored playlist older than the allowed age (or dated in the future) is stale
                if ((maxAgeMillis > 0L) && ((now - this.loader.timestamp < 0L) || (now - this.loader.timestamp > maxAgeMillis))) {
                    // Example: a maxAge of 86400000 and a file written 90000000 ms before now
                    // gives 90000000 > 86400000, so STALE. A timestamp 1000 ms ahead of now gives
                    // -1000 < 0, also STALE.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent checks for
                // cancellation, so it is told even when the intent then ends as CANCELLED_LOADING.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one, or NOT_FOUND would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        // The preferences file name and the STATUS key must match those in setStatus and
        // writeStatusPref, or every helper keeps reading UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", storedStatus.name()));
        }
        return storedStatus;
    }

    /**
     * Every action and broadcast string in this class starts with this text, so callers can build
     * an action as this prefix plus "action.CANCEL".
     */
    public static String getActionPrefix() {
        return "com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE will use without running LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips saving and is reported as ERROR_SAVING,
     * the same as an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // SAVING is stored here even when the SAVE action already stored it, so a save that
            // follows EXPAND also passes through SAVING.
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a new loader and kept in the field, so a CANCEL from
            // onStartCommand can mark it. onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The SAVED broadcast carries only the file name, never the playlist id.
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null or empty here. A null name is left out of the broadcast, while an
        // empty one is sent as it is.
        sendErrorBroadcast(filename, null);
    }

    /**
     * Every failure and cancellation goes out under the same BROADCAST_ERROR action. The file name
     * and playlist id are added only when they are non-null, so a receiver may get either, both or
     * neither.
     */
    private void sendErrorBroadcast(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category too, or it will not match. The same holds for every broadcast here.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure kinds apart by this status name, since every error uses the same
        // action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            intent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after save returns without throwing and SAVED has been stored.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored copy in step. commit writes before returning, so a status
     * read right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        writeStatusPref("STATUS", this.status);
    }

    /**
     * Stores the enum's name as text, which getStatus turns back with valueOf. Renaming a
     * PlaylistStatus constant would make values already stored fail to parse.
     */
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored copy, not the instance field, so any component with a Context
     * can ask. A busy value stays stored until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStatus(context);
        return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStatus(context);
        return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any broadcast. IntentService calls onCreate before it hands any
        // intent to onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left uncancelled while SAVING, so a save already under way is not marked
        // cancelled when the service stops.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        // super runs last, so the cancel marks are in place before IntentService shuts down its
        // worker.
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        int filesResId;
        Resources resources;
        String filename;
        // A null intent does nothing and changes no status.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 * 60 * 60 * 1000 = 86400000 ms (one day) when the caller gives no
                // max age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty file name skips the load. It is reported as ERROR_LOADING
                // under BROADCAST_ERROR, not as PLAYLIST_NOT_LOADED.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and wins over a successful
                    // result.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedBroadcast = new Intent();
                            // PLAYLIST_LOADED carries both the file name and the playlist's id.
                            loadedBroadcast.setAction("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedBroadcast);
                        }
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // Reached when loadPlaylist returned null. EXTRA_STATUS carries NOT_FOUND, STALE
                // or ERROR_LOADING, or still LOADING after a cancelled or failed loader.
                Intent notLoadedBroadcast = new Intent();
                notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                return;
            }
            if ("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored before the current playlist is checked, so the stored status
                // is EXPANDING even when there is nothing to expand.
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs an earlier LOAD or EXPAND to have set currentPlaylist; with none,
                // ERROR_EXPANDING is sent with no id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is captured up front so every error broadcast below can name the
                    // playlist, even when expansion produces nothing.
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // All four array resource ids must be supplied, because getStringArray throws
                    // Resources.NotFoundException for id 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so the later save then ends as
                    // ERROR_SAVING.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    // When already cancelled, no builder is made. Control still reaches the checks
                    // below, which send a second error broadcast, CANCELLED_EXPANDING if an older
                    // builder was cancelled, otherwise ERROR_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Only the id, title, author, imageUrl, description and category of
                            // the current playlist are copied onto the new builder before the
                            // resource tracks are added.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.expander != null) {
                                this.expander.author = playlist.author;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.description = playlist.description;
                                this.expander.category = playlist.category;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types, and addTracks receives them by position.
                                expandedPlaylist = this.expander.addTracks(
                                    resources.getStringArray(filesResId),
                                    resources.getStringArray(titlesResId),
                                    resources.getStringArray(descriptionsResId),
                                    resources.getStringArray(trackTypesResId))
                                    .build();
                            }
                        }
                    }
                    // A cancel that arrives during expand overrides the result, even if a playlist
                    // was built.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers reading getCurrentPlaylist
                            // get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        // Saving comes after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // The file name read earlier from EXTRA_FILENAME is the target. A null
                            // name ends in ERROR_SAVING after EXPANDED has already been broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // A null result from build, or missing resources, ends here. The error
                        // broadcast carries the id but no file name.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
            }
            if ("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before savePlaylist runs, so a null playlist or file name still
                // moves from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, ERROR_SAVING is broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // CANCEL is acted on in onStartCommand
            "com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, so CANCEL reaches a loader or expander
     * still busy with an earlier intent. The CANCEL intent is still queued by super and then
     * ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // The flag is set before the workers are cancelled, and it is never cleared. Intents
            // handled later by this instance see it and report a cancelled step.
            this.cancelled = true;
            if (this.loader != null) {
                // The loader's state is set directly, as onDestroy also does.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() without a start id asks to stop the service whatever intents are still
            // queued. onDestroy then runs its own cancel checks.
            stopSelf();
        }
        // super queues this intent, CANCEL included, for onHandleIntent and returns the
        // IntentService start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
