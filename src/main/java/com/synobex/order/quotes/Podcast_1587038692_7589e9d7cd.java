package com.synobex.order.quotes;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own item click and context menu listener for AudioListAdapter, so the
 * adapter calls straight back into onItemClick and populateContextMenu. onClick dispatches the
 * transport and mode buttons by view id.
 */
public class Podcast_1587038692_7589e9d7cd extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * The flag is static, so one value is shared by every instance of this screen. It starts at
     * the Java default, false. While it is false, populateContextMenu adds neither the
     * download-and-play entry (group 11) nor the download entry (group 12).
     */
    private static boolean downloadEnabled;
    /**
     * One helper is shared by all instances of this screen; isParentReachable delegates to it with
     * the key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Display rotation read in onCreate. It stays -1 until then, or when no display is returned.
     */
    private int rotation;
    /**
     * The most recently started sync task. The service connections and the cache LOADED broadcast
     * replace it with a new task, and onStop cancels only the task held here.
     */
    private Podcast_1587038692_7589e9d7cd.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated once in onCreateDialog.
     * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The four receivers are null while unregistered. onStart creates and registers each one only
     * when its field is null, and onStop unregisters it and sets the field to null, so
     * registration stays balanced across start and stop cycles.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Podcast_1587038692_7589e9d7cd.AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast_1587038692_7589e9d7cd.PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. The receivers are registered with this local manager, so they hear
     * only broadcasts sent through it inside this app's process.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Holds -1 until onCreate stores ThemeHelper.getActivityIndex. Both share actions pass it to
     * ThemeHelper.getActivityName to build their fallback text.
     */
    int themeColor;
    private int toolbarColor;
    /**
     * Set in onServiceConnected. onServiceDisconnected clears only audioBound, and this field
     * becomes null only in onDestroy, so the code tests the reference itself for null rather than
     * relying on audioBound.
     */
    private AudioService audioService;
    /**
     * The bound cache service; onStop clears it when it unbinds the cache connection. While it is
     * null, several actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, and they are written to and
     * read back from the saved-instance bundle so the dialog can be rebuilt after recreation.
     * trackInfoScrollY is the vertical scroll offset of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched for the progress dialog (id 3). It is saved as a
     * parcelable, so after recreation onCreate treats a non-null value as a fetch still in
     * progress. showTrackInfo, the dialog's cancel listener and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * A ringtone request waiting on a permission. The group is 1 for ringtone, 2 for notification
     * or 3 for alarm, and it also serves as the permission request code; the item id is the track
     * index. A value of -1 in both fields means nothing is pending.
     */
    private int pendingGroup;
    private int pendingItemId;
    /**
     * True while the info dialog (id 2) should be showing. showTrackInfo sets it, the dialog's OK
     * button or cancel clears it, and it is kept across recreation.
     */
    boolean trackInfoShowing;
    /**
     * The background fetch behind the progress dialog (id 3). The dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayMode playerType;
    /**
     * The bound flags turn true in onServiceConnected, and the binding flags turn true when
     * bindService is called. onStart binds only when both are false, so a connection still on its
     * way is not bound twice. onStop unbinds when either flag is true.
     */
    private boolean cacheBound;
    private boolean audioBound;
    /**
     * Whether the playlist comes through the playlist manager, loaded from or expanded into a JSON
     * file, rather than straight from resource arrays. It is decided in onCreate and saved across
     * recreation. onRestart refreshes the playlist and onStop saves it only when this flag is
     * true.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 once both the playlist and the
     * audio service exist, then clear the flag. A set autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * These views are looked up lazily with findViewById and then cached. onStop drops
     * trackTitleView and seekBar, and playTrack drops trackTitleView, so the next use looks them
     * up again.
     */
    private TextView trackTitleView;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * Non-null only while the menu keeps the refresh item, that is while needsRefresh is true.
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    /**
     * One toast reused by setRepeatMode, so repeated calls set the text of the same toast.
     */
    private Toast toast;
    /**
     * The playlist shown in the list. It is replaced by the manager's last playlist on a load or
     * expansion broadcast. In onServiceConnected it is replaced by the service's own instance when
     * both describe the same playlist.
     */
    private Playlist playlist;
    private CacheManager cacheSource;
    private int emptyIndex;
    private int emptyOffset;
    private boolean audioBinding;
    private boolean cacheBinding;
    /**
     * Feature switches, all set false by the constructor. onContextItemSelected ignores ringtone,
     * notification and alarm (groups 1 to 3) and share (group 4) while the matching flag is false.
     * populateContextMenu adds share only when shareEnabled is true, and shareVisible keeps the
     * share item in the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * The phase of the time label blink, flipped on every blink tick.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. showTrackInfo
     * and the track info dialog post their UI work through it.
     */
    private final Handler handler;
    /**
     * isNewBadHtml compares URLs against it; a live stream whose URL equals it skips the remote
     * info fetch. It is saved under "LastBad7Html". Because it is volatile, reads see the latest
     * write from any thread.
     */
    volatile String lastBadHtml;

    /**
     * The last status line shown, kept so that onSaveInstanceState can restore it.
     */
    private String statusText;

    /**
     * The track index from the "AutoPlayTrack" launch extra, or -1 for none. It is reset to -1
     * once refreshList or onServiceConnected has acted on it.
     */
    private int autoPlayTrack;

    /**
     * The connection callbacks are built in the constructor so they can reach this activity's
     * fields. onStart binds with them and onStop unbinds them.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTask;

    private Runnable progressTask;

    /**
     * Sets the -1 sentinels used below: no pending permission group or item, no theme, no rotation
     * and no auto-play track. It also builds the connections and runnables up front, so they exist
     * before onStart binds.
     */
    public Podcast_1587038692_7589e9d7cd() {
        this.themeColor = -1;
        this.pendingGroup = -1;
        this.pendingItemId = -1;
        this.playerType = PlayMode.STREAM;
        this.toast = null;
        this.emptyIndex = -536870913;
        this.emptyOffset = -536870913;
        this.audioBound = false;
        this.audioBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = false;
        this.shareVisible = false;
        this.blinkOn = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is this app's LocalBinder, and its serviceReference yields the
                // running AudioService; the cast fails for any other binder.
                audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
                audioBound = true;
                // Nothing below runs until a playlist exists. If the playlist arrives later,
                // PlaylistManagerReceiver attaches it to the service and refreshList handles
                // auto-play.
                if (playlist != null && audioService != null) {
                    Playlist stored = audioService.getPlaylist();
                    // If the service already holds a non-empty copy of this playlist, that copy is
                    // adopted so the list shows the service's current track and state. If the
                    // service holds a different non-empty playlist, it is left alone. If it holds
                    // none, or an empty one, it receives this playlist.
                    if (stored != null && stored.size() != 0) {
                        if (playlist.isSamePlaylist(stored)) {
                            playlist = stored;
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(stored);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                    }

                    // A fresh sync runs now that the player state can be compared with the cache
                    // records.
                    cacheSyncTask = new Podcast_1587038692_7589e9d7cd.CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    // An explicit launch track wins over the generic pending flag. Both are
                    // cleared after playback starts, so a later reconnect does not restart it.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item
                // now that the service is known.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag changes here; audioService keeps its old reference.
                audioBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
                cacheBound = true;
                // Selects the shared cache file and preloads this screen's own cache file. onStart
                // repeats both steps when the service is still bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1587038692_7589e9d7cd_cache.dat");
                // Marks the playlist active on the audio service, but only when the service
                // already holds this same playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setPlaylistActive(true);
                }

                // recyclerView is set in onCreate, which runs before onStart issues the bind, so
                // it is not null here.
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheManager(audioCacheService);
                }

                // The sync runs again now that the cache records can be reached.
                cacheSyncTask = new Podcast_1587038692_7589e9d7cd.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // The adapter loses its cache manager here, so it stops reading cache states.
                // audioCacheService itself is cleared later, in onStop.
                cacheBound = false;
                cacheSource = null;
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheManager(null);
                }

            }
        };
        // Each tick shows the label when blinkOn is true and hides it otherwise, then flips
        // blinkOn, so the label alternates between visible and invisible. BlinkTimer sets the
        // interval.
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeView != null) {
                    TextView view = timeView;
                    int visibility;
                    if (blinkOn) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }

                    view.setVisibility(visibility);
                    blinkOn = !blinkOn;
                }

            }
        });
        // Copies the service position into the seek bar and the time label; a position of -1 shows
        // "0:00". It posts itself again after 1000 ms while the service reports playing, so the
        // chain ends when playback stops and must be posted again to resume.
        this.progressTask = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        if (timeView == null) {
                            timeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (timeView != null) {
                            timeView.setText(FormatUtils.formatPosition(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);
                        if (timeView == null) {
                            timeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (timeView != null) {
                            timeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000L);
                    }

                }
            }
        };
    }

    /**
     * Wraps the play intent for AudioService. With flags 0, an existing PendingIntent with the
     * same request code and an equal intent is returned with its old extras, because extras are
     * not compared. Callers therefore pass a fresh code from UniqueIdGenerator so the track index
     * and title they set are kept.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY action for AudioService. It carries the track index, the player type, the
     * playlist id when there is a playlist, the manager's action prefix and an optional title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.synobex.order.quotes.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.synobex.order.quotes.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.synobex.order.quotes.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1587038692_7589e9d7cd_PlaylistManager.getActionPrefix());
        // A null or empty title adds no extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.synobex.order.quotes.extra.TITLE", title);
        }

        // A nested PendingIntent that starts the playlist manager's load of this screen's playlist
        // JSON. A unique request code keeps it from matching an earlier PendingIntent that carries
        // different extras.
        Intent loadIntent = Podcast_1587038692_7589e9d7cd_PlaylistManager.buildLoadIntent(context, "Podcast_1587038692_7589e9d7cd_playlist.json");
        intent.putExtra("com.synobex.order.quotes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, UniqueIdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text through the listening_to string. The label is the title, then a
     * parenthesised list of whichever of artist, album and formatted publication date are
     * non-empty, then a space and the uri. With no title the label is the uri alone, and with
     * neither it is empty. Example: title "Ep 1", artist "A", album "B", no date and uri "u" give
     * "Ep 1 (A, B) u".
     */
    private String buildTrackLabel(AudioItem item) {
        String message = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.pubDate;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses appear only when at least one of artist, album or date is present,
            // and the ", " separator goes only between parts that are present.
            if (hasArtist || hasAlbum || hasYear) {
                title = title + " (";
                Date date;
                if (hasArtist) {
                    title = title + artist;
                    if (hasAlbum) {
                        title = title + ", " + album;
                    }

                    if (hasYear) {
                        // DateParser turns the pubDate string into a Date. DateUtils then formats
                        // it as a date with abbreviated names in the device locale.
                        date = DateParser.parse(year);
                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    title = title + album;
                    if (hasYear) {
                        date = DateParser.parse(year);
                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    date = DateParser.parse(year);
                    title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }

                title = title + ")";
            }

            message = title;
            if (title.length() > 0) {
                message = title + " ";
            }

            message = message + item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            message = item.uri;
        }

        // The built message becomes the format argument of listening_to.
        return this.getString(R.string.listening_to, message);
    }

    /**
     * Stores the request, then takes one of three paths. If WRITE_EXTERNAL_STORAGE is already
     * granted, the ringtone is applied at once. If the system says a rationale should be shown, a
     * dialog asks first. Otherwise the system is asked directly. Because the group doubles as the
     * request code, onRequestPermissionsResult maps it back to the ringtone type and reads the
     * track from pendingItemId.
     */
    private void requestStoragePermission(int group, int itemId) {
        this.pendingGroup = group;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored group as the request code. It equals the group
                                // passed in unless another request overwrote it while the dialog
                                // was up.
                                ActivityCompat.requestPermissions(Podcast_1587038692_7589e9d7cd.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1587038692_7589e9d7cd.this.pendingGroup);
                                return;
                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                };
                // The same listener serves both OK and Cancel, and its switch tells them apart.
                // Dismissing with back or an outside touch goes to cancelListener.
                this.showRetryDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            }
        } else {
            // Maps groups to RingtoneManager types: 1 is ringtone, 2 is notification and 3 is
            // alarm. Any other group does nothing.
            switch (group) {
                case 1:
                    this.setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
            }

            // Cleared right away on this synchronous path, since no result callback will follow.
            this.pendingGroup = -1;
            this.pendingItemId = -1;
        }

    }

    /**
     * Asks the playlist manager service to load this screen's playlist JSON, passing maxAge in
     * milliseconds; callers pass 86400000 (one day) or 0. PlaylistManagerReceiver handles the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts for this prefix.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent("com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.action.LOAD", null, this, Podcast_1587038692_7589e9d7cd_PlaylistManager.class);
        load.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILENAME", "Podcast_1587038692_7589e9d7cd_playlist.json");
        load.putExtra("com.synobex.order.quotes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(load);
    }

    /**
     * Called when a fetch finishes, or with empty info. It clears the task and the pending item at
     * once, so any state save from here on no longer records a fetch. The UI work is posted to the
     * handler, so it runs on the handler's thread whichever thread the task callback used.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            Runnable task = new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog (id 3) before the info dialog (id 2) opens.
                    Podcast_1587038692_7589e9d7cd.this.removeDialog(3);
                    String shoutcastStatus;
                    // ShoutcastInfo.empty() is compared by reference, so only that shared empty
                    // value counts as no info. With real info, the title gains the stream
                    // description after a blank line. The status block then lists online state,
                    // listener counts, peak, maximum and bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getDescription();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        shoutcastStatus = Podcast_1587038692_7589e9d7cd.this.getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Podcast_1587038692_7589e9d7cd.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + Podcast_1587038692_7589e9d7cd.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + Podcast_1587038692_7589e9d7cd.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + Podcast_1587038692_7589e9d7cd.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        shoutcastStatus = "";
                    }

                    trackInfoShoutcast = shoutcastStatus;
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // showDialog(2) creates the dialog on first use and calls onPrepareDialog,
                    // which copies these fields into the view.
                    Podcast_1587038692_7589e9d7cd.this.showDialog(2);
                    // Logs whether the track URL differed from lastBadHtml.
                    boolean isNew = isNewBadHtml(track.uri);
                    String result = isNew ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logSecondaryEvent("Podcast", "Show Track Info", result);
                }
            };
            this.handler.post(task);
        }

    }

    /**
     * Applies the mode to the service and to the playlist, then stores its enum name under
     * REPEAT_MODE in the named preferences file. When the message is non-empty, it is shown in the
     * reused toast. The menu items pass null, so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.synobex.order.quotes.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously and returns once the value is stored.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Shows a message with OK and Cancel both routed to listener; cancelListener handles back or
     * an outside touch.
     */
    private void showRetryDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False without a cache service or with an empty path. Otherwise it checks the file at the
     * path the cache service resolves. The sync task passes the service it took at its start,
     * since onStop clears the field while the task runs.
     */
    private boolean isCachedFileAvailable(AudioCacheService cache, String path) {
        return cache != null && path != null && path.length() > 0 && new File(cache.getFilePath(path)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Records the request, then explains in a dialog why the settings permission is needed. OK
     * opens the system screen for this package with request code 50, and onActivityResult picks
     * the request up again from pendingGroup and pendingItemId. Cancel or dismiss drops the
     * request.
     */
    private void requestWriteSettings(int group, int itemId) {
        this.pendingGroup = group;
        this.pendingItemId = itemId;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.synobex.order.quotes"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingGroup = -1;
                        pendingItemId = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        };
        this.showRetryDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Stores the text so it survives recreation, and shows it in the track title view, which is
     * looked up lazily. If the layout has no such view, only the stored text changes.
     */
    private void showStatusText(String msg) {
        this.statusText = msg;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(msg);
        }

    }

    /**
     * Moves the playlist cursor to the index. If the adapter yields an item and the service is
     * bound, it hands the playlist to the service and starts the service's PLAY action for that
     * index. Nothing starts when the adapter or the service is missing.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem track = null;
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlaylistActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
            if (this.audioCacheService != null) {
                // The cache service's priority value for the uri is sent as the seek position when
                // it is non-negative. The rewind action (group 18) sets that value back to 0.
                int seekTo = this.audioCacheService.getPriority(track.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.synobex.order.quotes.extra.SEEK_TO", seekTo);
                }
            }

            // startService delivers the play command. The bind below runs only while the audio
            // service is not bound, and it reuses the same intent.
            this.startService(intent);
            // Drops the cached title view so the next status update looks it up again.
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.audioBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for the ringtone type only, the device has a phone radio.
     * The first failing check shows a long toast. Otherwise SetRingtoneService starts with the
     * track, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem track = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    track = this.playlist.getItem(trackIndex);
                }

                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        String msg = this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.synobex.order.quotes.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.synobex.order.quotes.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.synobex.order.quotes.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a RingtoneManager type to its display name. Callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM; any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        String name = this.getString(resource);
        return name;
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist descriptor with path, manual kind, order, repeat off and detail
     * screen, and publishes it through setLastPlaylist. It then asks the manager to fill the
     * descriptor from the four resource arrays and save it to the JSON file. The refresh spinner
     * starts here; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1587038692_7589e9d7cd_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast_1587038692_7589e9d7cd/podcast_playlist_6";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.playbackOrder = this.getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd_Episode";
        Playlist playlist = builder.build();
        Podcast_1587038692_7589e9d7cd_PlaylistManager.setLastPlaylist(playlist);
        expand.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1587038692_7589e9d7cd_track_files);
        expand.putExtra("com.synobex.order.quotes.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1587038692_7589e9d7cd_track_titles);
        expand.putExtra("com.synobex.order.quotes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1587038692_7589e9d7cd_track_descriptions);
        expand.putExtra("com.synobex.order.quotes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1587038692_7589e9d7cd_track_types);
        expand.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILENAME", "Podcast_1587038692_7589e9d7cd_playlist.json");
        expand.putExtra("com.synobex.order.quotes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expand);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call; later calls only swap in the playlist and, while
     * bound, the cache service. It then restores the scroll position and handles any pending
     * auto-play.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1587038692_7589e9d7cd));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        adapter.setCacheManager(this.audioCacheService);
                    }
                }
            }

            this.restoreListPosition();
            // Without a playlist or a service, auto-play requests stay set for onServiceConnected
            // to handle.
            if (this.playlist != null && this.audioService != null) {
                // A launch track starts when the service is stopped, or when it is paused on a
                // different playlist. A service that is playing, or paused on this playlist, is
                // not interrupted. Example: AutoPlayTrack 3 with the service stopped plays track
                // 3. The index is cleared whether or not it played.
                if (this.autoPlayTrack >= 0) {
                    boolean isPlaylistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        this.playTrack(this.autoPlayTrack);
                    } else if (this.audioService.isPaused() && !isPlaylistActive) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With no pending auto-play, nothing more happens. Otherwise track 0 starts
                    // under the same stopped or paused-elsewhere rule, and the flag is cleared.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean isPlaylistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService != null && this.audioService.isStopped()) {
                        this.playTrack(0);
                    } else if (this.audioService != null && this.audioService.isPaused() && !isPlaylistActive) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * Returns Playlist.PlaybackOrder.SEQUENTIAL, because the local holds that value before the
     * null test.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Scrolls to the index stored under "listIndex" in this activity's private preferences, or to
     * 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). With a
     * playlist, it also stores the player state name and the current index. It runs from onPause
     * and before a refresh.
     */
    private void saveListPosition() {
        LinearLayoutManager lm = this.layoutManager;
        if (lm != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit is synchronous, so the values are stored before this method returns.
                    editor.commit();
                }
            }

        }
    }

    /**
     * True when the service holds this same playlist; it says nothing about whether audio is
     * playing.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // From API 23, changing system settings needs the grant that Settings.System.canWrite
        // checks; earlier versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A phone type of PHONE_TYPE_NONE means no telephony. A missing TelephonyManager is
        // treated as having telephony.
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            hasTelephony = type != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * True only for MEDIA_MOUNTED, the read-write state; a read-only mount does not count.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * If the menu item exists, it is expanded now and the pending flag is cleared. Otherwise
     * refreshInProgress is set, so onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshAction() {
        boolean create = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            create = false;
        }

        this.refreshInProgress = create;
    }

    /**
     * Also clears the pending flag, so a later menu build does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshInProgress = false;
    }

    /**
     * The playlist travels through the static setLastPlaylist rather than in the intent. The SAVE
     * action then writes it to this screen's JSON file.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.action.SAVE", null, this, Podcast_1587038692_7589e9d7cd_PlaylistManager.class);
        save.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILENAME", "Podcast_1587038692_7589e9d7cd_playlist.json");
        Podcast_1587038692_7589e9d7cd_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(save);
    }

    /**
     * Opens the episode detail screen for a non-negative index. The index goes in as TRACK_INDEX
     * and the playlist through setLastPlaylist. The intent is handed to AdLoader.showInterstitial
     * inside an AdCallback rather than being started here.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast_1587038692_7589e9d7cd_Episode.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses a detail screen already in the task and closes the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast_1587038692_7589e9d7cd_PlaylistManager.setLastPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new AdCallback(this, intent));
        }
    }

    /**
     * Fills the long-press menu for one track. The group id selects the action in
     * onContextItemSelected, and the item id carries the track index. An invalid index adds
     * nothing, and without the cache service only share can be added.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int trackIndex) {
        AudioItem track;
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            track = this.playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                boolean isCurrentPlayingTrack;
                // The first branch handles a downloadable track with no local file that is not yet
                // cached, and offers download, cancel and stream. The else branch covers cached,
                // local or non-downloadable tracks, and offers play, pause, stop and delete.
                if (track != null && track.isDownloadable() && !track.hasLocalFile() && !this.audioCacheService.isCached(track.uri)) {
                    if (downloadEnabled) {
                        boolean canDownload = false;
                        if (this.audioCacheService != null) {
                            CacheItem.CacheState state = this.audioCacheService.getStatus(track.uri);
                            // Download is offered unless the track is queued, downloading,
                            // downloaded or playing. Download-and-play is also withheld while the
                            // track streams. Example: state NONE adds both 11 and 12.
                            canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        }

                        if (canDownload) {
                            if (this.audioCacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the cache reports the uri as downloading.
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is withheld while the track is streaming, downloading, downloaded or
                    // playing, so a queued track can still be streamed.
                    boolean canStream = false;
                    if (this.audioCacheService != null) {
                        CacheItem.CacheState state = this.audioCacheService.getStatus(track.uri);
                        canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    }

                    if (canStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // A track counts as current only when the service holds this playlist and its
                    // cursor is on this index. Pause and stop act on that track alone.
                    isCurrentPlayingTrack = false;
                    if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        isCurrentPlayingTrack = true;
                    }

                    if (isCurrentPlayingTrack && this.audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentPlayingTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getPriority(track.uri) > 0) {
                        // A track that is not current still offers rewind when its saved position
                        // is above 0.
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrentPlayingTrack = false;
                    if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        isCurrentPlayingTrack = true;
                    }

                    // This branch reads the state recorded on the playlist rather than asking the
                    // service.
                    AudioService.PlayerState state = this.playlist.playerState;
                    // Play is offered unless this is the current track and it is playing. Example:
                    // a paused current track gets play and stop, plus rewind when its position is
                    // above 0, but not pause.
                    if (!isCurrentPlayingTrack || state != AudioService.PlayerState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentPlayingTrack) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getPriority(track.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for uris that the cache holds.
                    if (track != null && this.audioCacheService.isCached(track.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on the cache service.
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Title and type are reported to analytics for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1587038692_7589e9d7cd_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. If the grant now holds and a request is
     * pending, the flow continues to the storage permission; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingGroup != -1 && this.pendingItemId != -1) {
                    this.requestStoragePermission(this.pendingGroup, this.pendingItemId);
                }
            } else {
                this.pendingGroup = -1;
                this.pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the audio service as action intents. Previous and next use the
     * service when it holds this playlist; otherwise they move the playlist cursor and redraw.
     * Repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1587038692_7589e9d7cd");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                Intent intent;
                if (viewId == R.id.prev) {
                    if (this.isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        // The service is on another playlist or none, so only the list cursor
                        // moves and nothing plays.
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.next) {
                    if (this.isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.indicator_shuffle) {
                    if (this.getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                        String message = this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                        String message = this.getString(R.string.audio_shuffle_is_off);
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // the new mode. With no playlist, the current mode counts as OFF.
                    Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * The item id is the track index and the group id selects the action; an item id of -1 means
     * no track and goes to the superclass. A known group returns true even when its preconditions
     * fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        int itemId = item.getItemId();
        if (itemId != -1) {
            groupId = item.getGroupId();
            // Group 6 stores the track and opens the progress dialog; onPrepareDialog for id 3
            // starts the fetch.
            if (groupId == 6) {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.pendingTrackItem = track;
                        this.showDialog(3);
                    }
                }
            } else {
                Intent svc;
                Intent autoPlay;
                switch (groupId) {
                    // Ringtone, notification and alarm first need the system settings grant, then
                    // storage access. setAsRingtone runs at the end of that chain.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, itemId);
                            } else {
                                this.requestWriteSettings(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, itemId);
                            } else {
                                this.requestWriteSettings(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, itemId);
                            } else {
                                this.requestWriteSettings(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String text = this.buildTrackLabel(track);
                                    // Falls back to naming the screen when the label text is
                                    // empty.
                                    if (text.length() == 0) {
                                        text = this.getString(R.string.listening_to, ThemeHelper.getActivityName(this, this.themeColor));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Group 11 downloads and then plays. The play PendingIntent carries
                            // the track index and title. Through the bound cache service it goes
                            // to downloadFile; otherwise a DOWNLOAD intent with AUTOPLAY set is
                            // started, which also starts the unbound cache service.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        // A fresh request code keeps this PendingIntent from
                                        // matching an earlier one and keeping that one's extras.
                                        int requestCode = UniqueIdGenerator.nextId();
                                        PendingIntent playIntent = buildPlayPendingIntent(this, this.playlist, itemId, track.title, requestCode);
                                        if (playIntent != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.downloadFile(track.uri, false, true, playIntent);
                                            } else {
                                                autoPlay = new Intent("com.synobex.order.quotes.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                autoPlay.putExtra("com.synobex.order.quotes.extra.FROM_URI", track.uri);
                                                autoPlay.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", true);
                                                autoPlay.putExtra("com.synobex.order.quotes.extra.AUTOPLAY_INTENT", playIntent);
                                                this.startService(autoPlay);
                                            }

                                            getEventName();
                                            this.getActivityTitleForAnalytics();
                                            Analytics.trackEvent("Podcast", "Play", "Podcast_1587038692_7589e9d7cd");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Group 12 downloads without auto-play, either through the bound
                            // service or through a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadAutoplay(track.uri, false);
                                        } else {
                                            Intent download = new Intent("com.synobex.order.quotes.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            download.putExtra("com.synobex.order.quotes.extra.FROM_URI", track.uri);
                                            download.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", false);
                                            this.startService(download);
                                        }
                                    }
                                }
                                break;
                            // Cancel needs the bound cache service; while unbound it does nothing.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null) {
                                        this.audioCacheService.cancelDownload(track.uri);
                                    }
                                }
                                break;
                            // Stream (14) and play (15) both start the track through playTrack.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast_1587038692_7589e9d7cd");
                                break;
                            // Pause (16) and stop (17) apply only to the current track of this
                            // playlist on the service.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setPlaylistActive(true);
                                    svc = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(svc);
                                }
                                break;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setPlaylistActive(true);
                                    svc = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(svc);
                                }
                                break;
                            // Rewind (18): for the current track the player seeks to 0, and for
                            // other tracks only the saved position is reset. The list redraws when
                            // either happened.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean update = false;
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        update = true;
                                    }

                                    if (update) {
                                        this.audioService.playerType = 2;
                                        this.audioService.setPlaylistActive(true);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setPriority(this.playlist.getItemUri(itemId), 0);
                                        }

                                        update = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setPriority(this.playlist.getItemUri(itemId), 0);
                                        update = true;
                                    }

                                    if (update) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            // Delete (19) goes through the bound cache service or, while unbound,
                            // through a DELETE intent. The DELETED broadcast then shows the toast.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteFile(track.uri);
                                        } else {
                                            Intent delete = new Intent("com.synobex.order.quotes.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                            delete.putExtra("com.synobex.order.quotes.extra.FROM_URI", track.uri);
                                            this.startService(delete);
                                        }
                                    }
                                }
                                break;
                            // Unknown groups go to the superclass, which decides the return value.
                            default:
                                return super.onContextItemSelected(item);
                        }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, and reads the auto-play extra. It
     * then obtains the playlist: from the manager when the playlist is expandable, otherwise built
     * right away from resource arrays. Services are not bound here; onStart binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1587038692_7589e9d7cd_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Keeps a theme index that is already set; -1 means not yet chosen.
        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getActivityIndex(this);
        }

        boolean fetching = false;
        boolean isFetchingTrackInfo;
        // The keys read here must match the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            isFetchingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = isFetchingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a fetch was under way. It counts like an open dialog
            // when the load age is chosen below.
            if (this.pendingTrackItem != null) {
                isFetchingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.showStatusText(this.statusText);
            }

            // Restored before the menu is built, so onCreateOptionsMenu can show a spinner still
            // pending from before recreation.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isFetchingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The value is -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent here.
        if (!Podcast_1587038692_7589e9d7cd_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1587038692_7589e9d7cd_track_types, R.array.Podcast_1587038692_7589e9d7cd_track_files);
            if (this.playlistExpandable) {
                long maxAge;
                this.needsRefresh = true;
                // maxAge is 0 when the track info dialog was open or a fetch was pending, and
                // otherwise 86400000 ms (one day).
                if (this.trackInfoShowing || isFetchingTrackInfo) {
                    fetching = true;
                }

                if (fetching) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast_1587038692_7589e9d7cd/podcast_playlist_6";
                Playlist.PlaylistBuilder loaded = builder.withResources(this, R.array.Podcast_1587038692_7589e9d7cd_track_files, R.array.Podcast_1587038692_7589e9d7cd_track_titles, R.array.Podcast_1587038692_7589e9d7cd_track_descriptions, R.array.Podcast_1587038692_7589e9d7cd_track_types);
                loaded.kind = Playlist.PlaylistKind.MANUAL;
                loaded.playbackOrder = this.getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd_Episode";
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            // On a fresh start during a manager run, expandability is computed here; after
            // recreation it came from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1587038692_7589e9d7cd_track_types, R.array.Podcast_1587038692_7589e9d7cd_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            // Shows the spinner again for an expansion already in progress.
            if (Podcast_1587038692_7589e9d7cd_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

    }

    /**
     * Creates the two managed dialogs: id 2 shows track info, and id 3 is an indeterminate
     * progress dialog shown while the info is fetched. The activity keeps them until removeDialog,
     * and onPrepareDialog refreshes them before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        DialogInterface.OnClickListener listener;
        ProgressDialog progressDialog;
        DialogInterface.OnCancelListener cancelListener;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog and for the
                // scroll save.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing with OK or by cancelling clears trackInfoShowing, so the dialog
                        // is not reopened after recreation.
                        trackInfoShowing = false;
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                };
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs interrupts the task, drops the pending
                        // item and removes the dialog, so the next showDialog(3) builds a new one.
                        // With no task, the listener does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }

                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share stays only when shareVisible, pinned as an action with its icon. Refresh stays only
     * when needsRefresh, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.showRefreshAction();
            }
        } else {
            // refreshItem is set to null along with removing the item, so later show and hide
            // calls leave the menu alone.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * An intent built by an item is started after the switch. Handled items return true; the rest
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = true;
        switch (item.getItemId()) {
            // Goes to the current track only when the service holds this playlist and its cursor
            // is set; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isPlayingPlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast_1587038692_7589e9d7cd_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1587038692_7589e9d7cd_PlaylistManager.setLastPlaylist(this.playlist);
                    }
                }

                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Saves the scroll position, then re-expands the playlist from resources, which starts
            // the spinner.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1587038692_7589e9d7cd");
                Analytics.logSecondaryEvent("Podcast", "Refresh", null);
                break;
            // The repeat items set the mode without a toast, and report unhandled when there is no
            // playlist.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // While a track is active, the share text is the service's now-playing text, unless it
            // equals no_track, plus the uri of its current item. Otherwise the text comes from the
            // playlist's current item, and last of all from the screen name.
            case R.id.share:
                String trackLabel = "";
                if (null != this.audioService && this.audioService.hasActiveTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        trackLabel = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackLabel.length() > 0) {
                            trackLabel = trackLabel + " ";
                        }

                        trackLabel = trackLabel + trackItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackLabel = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                if (trackLabel.length() == 0) {
                    trackLabel = this.getString(R.string.listening_to, ThemeHelper.getActivityName(this, this.themeColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackLabel);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                handled = false;
                break;
            }
            // Sends the service's stop action.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        if (intent != null) {
            this.startActivity(intent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state whenever the screen leaves the foreground, and
     * resets retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For id 2 it copies the track info fields into the view. For id 3 it starts the fetch whose
     * result replaces the progress dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped when the dialog should not be showing or has no view yet.
            if (!this.trackInfoShowing || this.trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            // Each section of heading, divider line and text is shown when its value is non-empty
            // and set to GONE otherwise, so an empty section takes no space. Album, year, status
            // and description below follow the same pattern.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after the text has
                    // been laid out, so the scroll can reach it.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                // Returns early, so the hide steps below run only for an empty description.
                return;
            }

            if (heading != null) {
                heading.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            return;
        }

        if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            // With no item, the dialog is removed through a posted runnable, after this prepare
            // call returns, and the failure is logged.
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Podcast_1587038692_7589e9d7cd.this.removeDialog(3);
                        }
                    });
                }

                Analytics.logSecondaryEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            } else {
                HttpTrackInfoTask.TaskListener listener;
                // Live streams fetch remote info unless the URL equals lastBadHtml; in that case
                // the dialog shows at once with empty info.
                if (item.trackType.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        listener = new HttpTrackInfoTask.TaskListener() {
                            @Override
                            public void taskStarted() {
                            }

                            @Override
                            public void taskFinished(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    listener = new HttpTrackInfoTask.TaskListener() {
                        @Override
                        public void taskStarted() {
                        }

                        @Override
                        public void taskFinished(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when the folder is non-empty. Example: folder "pod" and uri "a.mp3" open
                    // "pod/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;

                        try {
                            String trackUrl = item.uri;
                            String folder = this.playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                trackUrl = folder + "/" + trackUrl;
                            }

                            AssetFileDescriptor fileDescriptor = this.getAssets().openFd(trackUrl);
                            task.execute(fileDescriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog shows with empty info instead.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are fetched over HTTP from their uri.
                        HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
        }

    }

    /**
     * Shows the go-to-current-track item only when the service holds this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int track = this.playlist.getCurrentIndex();
                if (isPlayingPlaylist && track != -1) {
                    visible = true;
                }
            }

            currentTrackItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending group, and a grant applies the matching ringtone type
     * to pendingItemId. A denial, or an empty result array from an interrupted request, does
     * nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingGroup = -1;
        this.pendingItemId = -1;
    }

    /**
     * When the playlist is expandable, it is refreshed from the manager's stored status. EXPANDED
     * re-expands it from resources, SAVED reloads the JSON with a one-day limit, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resumeAds();
            PlaylistStatus status = Podcast_1587038692_7589e9d7cd_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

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
     * Marks that an instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending track is saved only when non-null, and
     * the scroll offset only while the info dialog shows and has its view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services and registers the four local receivers. The cache service
     * is also started, so it keeps running after onStop unbinds it; here the audio service is only
     * bound, with BIND_AUTO_CREATE.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        Intent service;
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            service = new Intent("com.synobex.order.quotes.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
            this.bindService(service, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            service = new Intent("com.synobex.order.quotes.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(service);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // screen while it is bound.
            this.bindService(service, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            // When the service is already bound, the cache files are selected again, as in
            // onServiceConnected.
            this.audioCacheService.selectFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast_1587038692_7589e9d7cd_cache.dat");
        }

        IntentFilter filter;
        // Each receiver is registered only when its field is null, so repeated starts do not
        // register it twice.
        if (this.audioCacheReceiver == null) {
            filter = new IntentFilter("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.DELETED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.LOADED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new Podcast_1587038692_7589e9d7cd.AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.synobex.order.quotes.broadcast.STATE_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.POSITION_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.TRACK_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Podcast_1587038692_7589e9d7cd.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.synobex.order.quotes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.synobex.order.quotes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Podcast_1587038692_7589e9d7cd.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    /**
     * Undoes what onStart set up. It saves the playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers and drops
     * the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast_1587038692_7589e9d7cd_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds even while the connection is still pending, since bindService was already
        // called. Both flags reset, so onStart binds again.
        if (this.audioBound || this.audioBinding) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }

        // The adapter stops reading cache states before the cache service is released.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }

        // requestSaveCache is called while the service reference is still set, because it is
        // cleared below.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.audioCacheService = null;
        }

        if (this.audioCacheReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Drops the cached views; playTrack, showStatusText and the position updates look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the spinner and clears the pending flag.
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch color, in which case the last color is kept.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.synobex.order.quotes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.synobex.order.quotes.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * A load or expansion installs the manager's last playlist, resets repeat to OFF and reapplies
     * the playback order. It then reconciles the service's track, redraws and rebuilds the menu. A
     * failed load starts an expansion from resources, and an ERROR_EXPANDING status hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService;
            Playlist playlist;
            if ("com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The new playlist goes to the service
                // when the service has none, or holds the playlist shown until now.
                attachToService = Podcast_1587038692_7589e9d7cd.this.audioService != null && (Podcast_1587038692_7589e9d7cd.this.audioService.getPlaylist() == null || Podcast_1587038692_7589e9d7cd.this.audioService.getPlaylist().isSamePlaylist(Podcast_1587038692_7589e9d7cd.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = Podcast_1587038692_7589e9d7cd.this.getPlaybackOrder();
                // The result is read from the manager's static last playlist, not from the
                // broadcast.
                playlist = Podcast_1587038692_7589e9d7cd_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Podcast_1587038692_7589e9d7cd.this.playlist = playlist;
                    Podcast_1587038692_7589e9d7cd.this.playlist.repeatMode = repeatMode;
                    Podcast_1587038692_7589e9d7cd.this.playlist.playbackOrder = order;
                    this.syncAudioServiceTrack(Podcast_1587038692_7589e9d7cd.this.playlist);
                    Podcast_1587038692_7589e9d7cd.this.refreshList();
                    // A loaded playlist is saved back to the JSON file; the expanded case below
                    // does not save here.
                    Podcast_1587038692_7589e9d7cd.this.savePlaylist();
                    if (attachToService) {
                        Podcast_1587038692_7589e9d7cd.this.audioService.setPlaylist(Podcast_1587038692_7589e9d7cd.this.playlist);
                        Podcast_1587038692_7589e9d7cd.this.audioService.playerType = 2;
                    }

                    Podcast_1587038692_7589e9d7cd.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the manager is asked to expand the
                // playlist from resources.
                Podcast_1587038692_7589e9d7cd.this.expandPlaylist();
            } else {
                if ("com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    attachToService = Podcast_1587038692_7589e9d7cd.this.audioService != null && (Podcast_1587038692_7589e9d7cd.this.audioService.getPlaylist() == null || Podcast_1587038692_7589e9d7cd.this.audioService.getPlaylist().isSamePlaylist(Podcast_1587038692_7589e9d7cd.this.playlist));
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.PlaybackOrder order = Podcast_1587038692_7589e9d7cd.this.getPlaybackOrder();
                    playlist = Podcast_1587038692_7589e9d7cd_PlaylistManager.getLastPlaylist();
                    if (playlist != null) {
                        Podcast_1587038692_7589e9d7cd.this.playlist = playlist;
                        Podcast_1587038692_7589e9d7cd.this.playlist.repeatMode = repeatMode;
                        Podcast_1587038692_7589e9d7cd.this.playlist.playbackOrder = order;
                        this.syncAudioServiceTrack(Podcast_1587038692_7589e9d7cd.this.playlist);
                        Podcast_1587038692_7589e9d7cd.this.refreshList();
                        if (attachToService) {
                            Podcast_1587038692_7589e9d7cd.this.audioService.setPlaylist(Podcast_1587038692_7589e9d7cd.this.playlist);
                            Podcast_1587038692_7589e9d7cd.this.audioService.playerType = 2;
                        }

                        Podcast_1587038692_7589e9d7cd.this.supportInvalidateOptionsMenu();
                    }

                    Podcast_1587038692_7589e9d7cd.this.hideRefreshAction();
                } else if (!"com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.synobex.order.quotes.Podcast_1587038692_7589e9d7cd.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.synobex.order.quotes.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistStatus.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Podcast_1587038692_7589e9d7cd.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }

        // Hands the reloaded playlist to the audio service, keeping the track it is currently on.
        private void syncAudioServiceTrack(Playlist playlist) {
            if (Podcast_1587038692_7589e9d7cd.this.audioService != null && playlist != null) {
                Playlist audioPlaylist = Podcast_1587038692_7589e9d7cd.this.audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.isEmptyListFixEnabled();
                    // When the service's playlist equals the shown one, index matching is skipped
                    // and only the player state is copied.
                    if (!audioPlaylist.isEqualTo(Podcast_1587038692_7589e9d7cd.this.playlist)) {
                        // A different playlist on the service is left alone: the method returns
                        // without handing over the new playlist.
                        if (!audioPlaylist.isSamePlaylist(playlist)) {
                            return;
                        }

                        // Matching starts from the service playlist's cursor. If that is -1, or no
                        // longer points at the service's current item, the current item is looked
                        // up in the new playlist, first by item and then by uri. Example: with
                        // cursor -1 and the current item at index 5 of the new list, the new
                        // cursor becomes 5.
                        int matchIndex = audioPlaylist.getCurrentIndex();
                        if (matchIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(matchIndex), Podcast_1587038692_7589e9d7cd.this.audioService.getCurrentItem())) {
                            AudioItem track = Podcast_1587038692_7589e9d7cd.this.audioService.getCurrentItem();
                            if (track != null) {
                                matchIndex = playlist.indexOfItem(track);
                                if (matchIndex == -1) {
                                    matchIndex = playlist.indexOfUri(track.uri);
                                }
                            } else {
                                matchIndex = -1;
                            }
                        }

                        // An index of -1, or one out of range, leaves the new playlist's cursor as
                        // it was.
                        if (playlist.isValidIndex(matchIndex)) {
                            playlist.setCurrentIndex(matchIndex);
                        }
                    }

                    playlist.playerState = Podcast_1587038692_7589e9d7cd.this.audioService.playerState;
                }

                // Also reached when the service had no playlist, so the service receives the new
                // one.
                Podcast_1587038692_7589e9d7cd.this.audioService.setPlaylist(playlist);
                Podcast_1587038692_7589e9d7cd.this.audioService.playerType = 2;
            }

        }
    }

    /**
     * Updates the list and controls from the audio service's broadcasts, but only while the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast_1587038692_7589e9d7cd.this.isPlayingPlaylist()) {
                int position;
                // State changes redraw the rows so they reflect the service's new state.
                if ("com.synobex.order.quotes.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.synobex.order.quotes.extra.STATE");
                    intent.getIntExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast_1587038692_7589e9d7cd.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.synobex.order.quotes.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar and the time label while the seek bar
                    // exists; the extra defaults to 0.
                    if (Podcast_1587038692_7589e9d7cd.this.seekBar != null) {
                        position = intent.getIntExtra("com.synobex.order.quotes.extra.SEEK_POSITION", 0);
                        Podcast_1587038692_7589e9d7cd.this.seekBar.setProgress(position);
                        if (Podcast_1587038692_7589e9d7cd.this.timeView == null) {
                            Podcast_1587038692_7589e9d7cd.this.timeView = (TextView) Podcast_1587038692_7589e9d7cd.this.findViewById(R.id.time_current);
                        }

                        if (Podcast_1587038692_7589e9d7cd.this.timeView != null) {
                            Podcast_1587038692_7589e9d7cd.this.timeView.setText(FormatUtils.formatPosition(position));
                        }
                    }
                } else if (!"com.synobex.order.quotes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                        && !"com.synobex.order.quotes.broadcast.TRACK_CHANGED".equals(action)
                        && "com.synobex.order.quotes.broadcast.ERROR".equals(action)) {
                    // Errors show the service's message in the status line.
                    String errorMessage = intent.getStringExtra("com.synobex.order.quotes.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Podcast_1587038692_7589e9d7cd.this.showStatusText(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Reconciles the cache records with the files on disk and with the player, on a background
     * thread. It takes the playlist and both services once, at its start, since the UI thread
     * replaces or clears them meanwhile. It returns a Boolean that is true when any record changed.
     * The loop stops between items once the task is cancelled, and a cancelled task never redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Takes the three references once. With no playlist or no cache service, it returns false
         * without doing any work.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = Podcast_1587038692_7589e9d7cd.this.playlist;
            AudioService audioService = Podcast_1587038692_7589e9d7cd.this.audioService;
            AudioCacheService audioCacheService = Podcast_1587038692_7589e9d7cd.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Storage availability is read once, so a file counts as present only if storage
                // was available when the run started.
                boolean storageIsAvailable = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For a playlist the service is not on, AudioItem.empty() is used as the
                    // current item, so no row counts as current.
                    AudioItem currentTrackItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemIsCurrent = item.isSameItem(currentTrackItem);
                            // Only uris the cache service knows have records to fix. Other uris
                            // are checked only against the player below.
                            if (audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // The record is marked downloaded but its file is gone, so the
                                // mark is removed.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageIsAvailable && Podcast_1587038692_7589e9d7cd.this.isCachedFileAvailable(audioCacheService, fromUri);
                                    if (!fileExists) {
                                        audioCacheService.setCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // The status is DOWNLOADED but the downloaded mark is missing.
                                    // The mark is set when the file exists; otherwise the status
                                    // falls back to NONE.
                                    boolean fileExists = storageIsAvailable && Podcast_1587038692_7589e9d7cd.this.isCachedFileAvailable(audioCacheService, fromUri);
                                    if (fileExists) {
                                        audioCacheService.setCached(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState itemStatus = cacheItem.status;
                                // With auto download on, a queued item that is downloadable and
                                // not a live stream is handed to downloadAutoplay again.
                                if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        audioCacheService.downloadAutoplay(item.uri, false);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !itemIsCurrent)) {
                                    // A record left PLAYING or STREAMING for an item that is not
                                    // the service's current one is set to STOPPED.
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Other player states leave the
                            // record as it is.
                            if (playlistIsCurrent && itemIsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service only the file checks run, and player states are
                    // left untouched.
                    int count = playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // A downloaded record whose file still exists is skipped, and one
                                // whose file is missing is unmarked.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageIsAvailable && Podcast_1587038692_7589e9d7cd.this.isCachedFileAvailable(audioCacheService, fromUri);
                                    if (fileExists) {
                                        continue;
                                    }

                                    audioCacheService.setCached(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = storageIsAvailable && Podcast_1587038692_7589e9d7cd.this.isCachedFileAvailable(audioCacheService, fromUri);
                                    if (fileExists) {
                                        audioCacheService.setCached(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Any record that reaches this point was changed.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter redraws only for a run that finished without cancellation and changed
            // something.
            if (!this.isCancelled() && changed && Podcast_1587038692_7589e9d7cd.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1587038692_7589e9d7cd.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Status changes redraw the list, and deleting a track in this playlist shows a toast. A
     * finished load of one of this screen's cache files starts a new sync and redraws, and errors
     * show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1587038692_7589e9d7cd.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast_1587038692_7589e9d7cd.this.playlist != null) {
                    Podcast_1587038692_7589e9d7cd.this.playlist.indexOfUri(fromUri);
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast_1587038692_7589e9d7cd.this.playlist != null) {
                    int index = Podcast_1587038692_7589e9d7cd.this.playlist.indexOfUri(fromUri);
                    // The toast shows only when the deleted uri is in this playlist.
                    if (index != -1) {
                        Toast.makeText(Podcast_1587038692_7589e9d7cd.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.synobex.order.quotes.extra.FILENAME");
                // Only the shared cache file and this screen's own file trigger a sync; loads of
                // other files are ignored.
                if (filename == null || !filename.equals("audio_cache.dat") && !filename.equals("Podcast_1587038692_7589e9d7cd_cache.dat")) {
                    return;
                }

                // The field now points at this task, so onStop cancels it rather than an earlier
                // one.
                Podcast_1587038692_7589e9d7cd.this.cacheSyncTask = new Podcast_1587038692_7589e9d7cd.CacheSyncTask();
                if (Podcast_1587038692_7589e9d7cd.this.cacheSyncTask != null) {
                    Podcast_1587038692_7589e9d7cd.this.cacheSyncTask.execute();
                }

                RecyclerView.Adapter adapter = Podcast_1587038692_7589e9d7cd.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.synobex.order.quotes.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.synobex.order.quotes.AudioCache.broadcast.ERROR".equals(action)) {
                // An error with a null or empty message shows nothing.
                String message = intent.getStringExtra("com.synobex.order.quotes.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1587038692_7589e9d7cd.this, message, Toast.LENGTH_LONG).show();
                }
            }

        }
    }
}
