/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, track-info lookups
 * and ringtone assignment through services, intents and local broadcasts. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers. onStop saves an
 * expandable list, cancels the cache sync task, unbinds both services and unregisters the
 * receivers, so most service fields can be null at any point. The list is either built in place
 * from resource arrays or, when it must be expanded, loaded through the playlist-manager service,
 * which answers by broadcast and hands the list over through its static current-playlist slot.
 * Context-menu group ids select a row action while the item id carries the row, and track details
 * come from background tasks whose results are posted through a Handler into two numbered dialogs.
 */
package com.synobex.order.quotes;

import android.Manifest;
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
import android.content.res.AssetManager;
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
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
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

public class Podcast_1585509637_1c2a6913b3 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Gates the download-and-play and download entries of the row context menu. Being static, one
     * value is shared by every instance of this activity rather than held per screen.
     */
    private static boolean downloadMenuEnabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the given style name.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Obtained in onCreate. onStart registers the four receivers on it and onStop unregisters
     * them, so broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop. The null checks in onStart keep a second start from registering a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Minus one means not yet resolved. onCreate fills it from ThemeHelper, and the share paths
     * pass it to ThemeHelper.getActivityName for their fallback text.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter and handed to the audio service. It is replaced when the
     * manager broadcasts a loaded or expanded list. onServiceConnected swaps in the service's own
     * object when both describe the same list, after which both sides share one instance.
     */
    private Playlist playlist;
    /**
     * Set when the player connection arrives. onStop only resets the bind flags and leaves this
     * reference in place, and onDestroy clears it. Almost every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set by the cache connection and cleared in onStop. Many paths fall back to sending an intent
     * to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private int defaultFlags = -536870913;
    private int savedFlags = -536870913;
    private int toolbarColor;
    /**
     * serviceStarted marks a bindService call already issued for the player, so onStart does not
     * bind again before onServiceConnected sets serviceBound. onStop unbinds when either flag is
     * set and resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Same pairing for the cache service. cacheBinding is set when the bind is issued and
     * cacheBound when the connection arrives, and onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshAdapter first runs with both a playlist and a connected
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track is waiting, row 0 is played once the playlist and the
     * service are both ready. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared on every pause.
     */
    private boolean retainedInstance;
    /**
     * True when the track resources describe a list the playlist manager must expand. It decides
     * whether onStop saves through the manager and whether onRestart reloads or re-expands, and it
     * is kept across recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Only the most recently created sync task is held here, so onStop can cancel just that one.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheManager cacheSnapshot;
    /**
     * Refresh menu item, captured in onCreateOptionsMenu when the refresh action is kept. It is
     * null before the menu exists or when refresh is removed. startProgress and stopProgress
     * expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was requested while refreshItem was null. onCreateOptionsMenu replays
     * startProgress when it finds this set, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu. It is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * One toast is reused, so repeated repeat-mode taps replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * These flags gate the share action and the ringtone, notification and alarm context actions.
     * Each starts false.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Views looked up lazily on first use. titleView is reset after playTrack and in onStop, so
     * the next setStatusText looks it up again.
     */
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * Flipped on each blink tick. The current value decides whether the time view is shown on that
     * tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread. Runnables posted from the track-info task
     * callbacks therefore run on the UI thread, in the order they were posted.
     */
    private final Handler handler = new Handler();
    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Display rotation recorded in onCreate; it is -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Item whose track info is being fetched. It is set when the info action is chosen and cleared
     * when the fetch ends or is cancelled. onSaveInstanceState stores it, so a recreated activity
     * counts a fetch as pending.
     */
    AudioItem pendingItem;
    /**
     * Running info task. It is cancelled with interruption when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info lookup failed or came back as ShoutcastInfo.empty().
     * isNewBadHtml compares against it so that stream is not queried again. volatile makes a write
     * from any thread visible to the next reader.
     */
    volatile String lastBadHtml;
    /**
     * Last status message. onCreate restores it and pushes it back to the title view.
     */
    private String statusText;
    /**
     * True while the track-info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and onCreate reads the saved value to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2. It is inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description. It is captured in onSaveInstanceState and
     * reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track-info dialog. Each field is written by showTrackInfo or the metadata
     * callback before showDialog(2). All are saved in the instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Pending ringtone request: 1 ringtone, 2 notification, 3 alarm, -1 none, with the target row
     * in pendingTrackIndex. The pair carries the request across the rationale dialog, the system
     * permission prompt and the write-settings screen, whose callbacks get only a request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Connection for AudioService. It is bound in onStart and, when not yet bound, in playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries a reference to the service. The result is checked for null before
            // the playlist handover below.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean ok = true;
                // When the service has no playlist, or an empty one, this screen's list is handed
                // over and made active.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                } else {
                    // When the service already holds a list, this screen takes it over only if it
                    // is the same list. The local field and the adapter then point at the
                    // service's instance, so the rows reflect the service's current index and
                    // state. A different list is left playing untouched.
                    ok = playlist.isSamePlaylist(servicePlaylist);
                    if (ok) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A new sync task re-derives the cache statuses now that the player state is
                // known.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();
                // An explicit AutoPlayTrack index wins; otherwise a pending request plays row 0.
                // Both are cleared so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu, so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared audio_cache.dat file and preloads this screen's own cache file.
            // onStart repeats both calls when the service is still bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1585509637_1c2a6913b3_cache.dat");
            // If the player already holds this playlist, it is marked active again.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setPlaylistActive(true);
            }
            // The adapter gets the cache service so rows can show the download state of each item.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheManager(audioCacheService);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter is detached from the cache service so rows stop querying it.
            // audioCacheService itself is cleared only in onStop.
            cacheBound = false;
            cacheSnapshot = null;
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheManager(null);
        }

    };

    /**
     * Each run flips the elapsed-time view between visible and invisible, using blinkState for the
     * next state. It does nothing until the time view has been found.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the player's position into the seek bar and the elapsed-time text. It then reposts
     * itself one second later while the service reports playing, and stops rescheduling once
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String timeText;

                    // A position of -1 means the service has none, and the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = FormatUtils.formatPosition(position);
                        if (timeView == null)
                            timeView = (TextView) findViewById(R.id.time_current);
                        if (timeView != null)
                            timeView.setText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                        if (timeView == null)
                            timeView = (TextView) findViewById(R.id.time_current);
                        if (timeView != null)
                            timeView.setText(timeText);
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast_1585509637_1c2a6913b3.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The caller supplies the request code. PendingIntent treats intents that differ only in
     * extras as the same, and with flags 0 it returns an earlier match with its old extras. A
     * fresh code per call keeps each track index and title; onContextItemSelected takes the code
     * from UniqueIdGenerator.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent serviceIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, serviceIntent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the row index and player type 2, plus
     * the playlist id when a list is given and the manager's action prefix. The title extra is
     * added only when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.synobex.order.quotes.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.synobex.order.quotes.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.synobex.order.quotes.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1585509637_1c2a6913b3_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("com.synobex.order.quotes.extra.TITLE", title);
        // Nests a pending intent that, when sent, starts the playlist manager's load of this
        // screen's playlist file. It gets its own request code from UniqueIdGenerator, so an
        // earlier load intent is not reused.
        Intent playlistLoadIntent = Podcast_1585509637_1c2a6913b3_PlaylistManager.buildLoadIntent(
                context, "Podcast_1585509637_1c2a6913b3_playlist.json");
        PendingIntent loadIntent = PendingIntent.getService(
                context, UniqueIdGenerator.nextId(), playlistLoadIntent, 0);
        intent.putExtra("com.synobex.order.quotes.extra.PLAYLIST_LOAD_INTENT", loadIntent);
        return intent;
    }

    /**
     * Builds share text as "title (artist, album, date) uri", leaving out empty parts, and wraps
     * it in the listening_to string. For title Ep 1, no artist, album Show and a pubDate, the
     * inner text is "Ep 1 (Show, <short date>) " followed by the URI. A null item gives an empty
     * inner text.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parenthesis is opened only when at least one of artist, album or date is
                // present. Comma placement depends on which part comes first, so no part starts
                // with a separator.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasDate) {
                            // The pubDate string is parsed by DateParser, and the date is rendered
                            // with the month abbreviated, in the device locale.
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else if (hasDate) {
                            Date d = DateParser.parse(date);
                            title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0)
                    text = title + " ";
                text += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * type is both the ringtone kind (1 ringtone, 2 notification, 3 alarm) and the request code
     * given to the system prompt, so onRequestPermissionsResult can map the answer back. The type
     * and the row are stored first because that callback receives neither.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains first. OK then
            // asks for the permission, while Cancel or dismissing the dialog drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1585509637_1c2a6913b3.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        } else {
            // The permission is already held, so the sound is set at once and the pending request
            // is cleared. Types outside 1 to 3 do nothing.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved playlist JSON, passing maxAge in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.action.LOAD",
                null, this, Podcast_1585509637_1c2a6913b3_PlaylistManager.class);
        intent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILENAME", "Podcast_1585509637_1c2a6913b3_playlist.json");
        intent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the pending fetch, then posts the dialog work to the handler because this is called
     * from task callbacks. The progress dialog is removed before the info dialog is shown.
     */
    private void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastStatus = "";
                    // An info equal by reference to ShoutcastInfo.empty() is treated like no info:
                    // the title alone and no status block. Otherwise a non-empty description
                    // follows the title after a blank line, and the status block lists online
                    // state, listener counts, peak, maximum and bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0)
                            trackInfoTitle = item.title + nl + nl + info.getDescription();
                        else
                            trackInfoTitle = item.title;
                        shoutcastStatus = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + nl
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + nl
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + nl
                                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked so values from an earlier file's metadata
                    // do not show. The item's description fills the last section, and the scroll
                    // resets to the top.
                    trackInfoShoutcast = shoutcastStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog only the first time.
                    // onPrepareDialog refills it from these fields on every show.
                    showDialog(2);
                    Analytics.logSecondaryEvent("Podcast", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then persists its enum name under
     * REPEAT_MODE; commit writes synchronously. A toast appears only for non-empty displayText:
     * the indicator tap passes one, while the options-menu items pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences settings = getSharedPreferences("com.synobex.order.quotes.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            if (displayText != null && displayText.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(displayText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener that switches on the button id. Dismissing with back or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True only for a non-null URL that differs from the last failing stream. A null URL returns
     * false, so that item is shown with empty info rather than queried.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Also keeps the text in statusText, so onSaveInstanceState can carry it over.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(statusText);
    }

    /**
     * Despite the name, this is true whenever the service holds the same playlist as this screen,
     * whether it is playing, paused or stopped. AudioServiceReceiver and the prev and next buttons
     * rely on this test.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(servicePlaylist);
        }
        return isPlaying;
    }

    /**
     * On this path the OK button opens the system write-settings screen for this package with
     * request code 50. onActivityResult then continues to the storage permission step using the
     * stored type and row.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.synobex.order.quotes"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(message, listener, cancelListener);
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only a device reporting
        // PHONE_TYPE_NONE is treated as unable to take a ringtone.
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * When the refresh item is available, its action view is expanded as a spinner at once.
     * Otherwise progressPending records the request for onCreateOptionsMenu to replay.
     */
    private void startProgress() {
        boolean showSpinner;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showSpinner = false;
        } else
            showSpinner = true;
        progressPending = showSpinner;
    }

    /**
     * Collapses the spinner if the item exists and always drops any deferred request.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The manager reads the list from its static current-playlist slot, so the slot is filled
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.action.SAVE",
                null, this, Podcast_1585509637_1c2a6913b3_PlaylistManager.class);
        intent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILENAME", "Podcast_1585509637_1c2a6913b3_playlist.json");
        Podcast_1585509637_1c2a6913b3_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     **/
    private void syncServicePlaylist(Playlist match) {
        // Nothing happens without a connected service or a list to hand over. When the service
        // holds no list, reconciliation is skipped and the list is simply handed over.
        if (audioService != null && match != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isEmptyListFixEnabled();
                // If the service's list equals this one, no index reconciliation is needed. If it
                // is a different list altogether, the method returns and the service keeps its own
                // list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(match))
                        return;
                    // The service's current index is kept only when it still points at the
                    // service's current item. Otherwise that item is looked up in the new list,
                    // first as an item and then by URI. Example: item X sits at index 3 of the
                    // service's list and at index 5 of the new one, so index 5 becomes current. A
                    // miss gives -1, which isValidIndex rejects.
                    int matchIndex = servicePlaylist.getCurrentIndex();
                    if (matchIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(matchIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            matchIndex = match.indexOfItem(item);
                            if (matchIndex == -1)
                                matchIndex = match.indexOfUri(item.uri);
                        } else
                            matchIndex = -1;
                    }
                    if (match.isValidIndex(matchIndex))
                        match.setCurrentIndex(matchIndex);
                }
                // The player state is copied so the rows draw the right play or pause state.
                match.playerState = audioService.playerState;
            }
            audioService.setPlaylist(match);
            audioService.playerType = 2;
        }
    }

    /**
     * Marks the row current, then starts playback only when the adapter has an item at that row
     * and the service is connected. Without a service, only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", position);
                // The cache service's getPriority value for the URI is sent as SEEK_TO when it is
                // zero or more. Rewind sets it to 0, and -1 adds no extra.
                if (audioCacheService != null) {
                    int seekTo = audioCacheService.getPriority(item.uri);
                    if (seekTo >= 0)
                        intent.putExtra("com.synobex.order.quotes.extra.SEEK_TO", seekTo);
                }
                startService(intent);
                // The title view is dropped, so the next status update finds it again.
                titleView = null;
                // If the player is not bound yet, the same play intent is used to bind it.
                // serviceStarted stops onStart from binding a second time.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at the row, not a live
     * stream, and, for the ringtone type only, a device with telephony. Each failure shows a long
     * toast. On success SetRingtoneService gets the item, the playlist folder and the type, and
     * reports back by broadcast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.trackType.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.synobex.order.quotes.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.synobex.order.quotes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.synobex.order.quotes.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException. Every caller here passes one of the three.
     */
    private String ringtoneTypeName(int type) {
        int rid;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(rid);
    }

    /**
     * Lower-cases the type name and appends _event, giving podcast_event.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts the manager's expand action from the four track resource arrays and asks it to save
     * after expanding. A list built with this screen's path, kind, order, repeat mode and detail
     * screen is first placed in the manager's static slot. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1585509637_1c2a6913b3_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast_1585509637_1c2a6913b3/podcast_playlist_4";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3_Episode";
        Podcast_1585509637_1c2a6913b3_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1585509637_1c2a6913b3_track_files);
        intent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1585509637_1c2a6913b3_track_titles);
        intent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1585509637_1c2a6913b3_track_descriptions);
        intent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1585509637_1c2a6913b3_track_types);
        intent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILENAME", "Podcast_1585509637_1c2a6913b3_playlist.json");
        intent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * The first call creates the adapter with this activity as item-click and context-menu
     * listener. Later calls swap in the playlist and reattach the cache service. The saved scroll
     * row is then restored.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(
                    this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1585509637_1c2a6913b3);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheManager(audioCacheService);
            }
        }
        restoreScrollPosition();
        // Autoplay starts only when the service is stopped, or paused on a different list, so
        // playback already running is never replaced. Example: the service is paused on this list
        // and AutoPlayTrack is 2, so nothing plays, yet the index is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method ends here. With one, row 0 is tried under
                // the same rule and the flag is cleared.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Yields the playback order given to built and reloaded playlists. The local starts as
     * SEQUENTIAL, so that is the value returned.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null)
                order = playlist.playbackOrder;
            else if (audioService != null)
                order = audioService.getPlaybackOrder();
            else
                order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Scrolls to the row that saveListPosition stored under listIndex, or to the top when none is
     * stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row under listIndex, or 0 when no row is fully visible. With a
     * playlist it also stores the player state name and the current index. commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedIndex == RecyclerView.NO_POSITION)
                savedIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions are ignored. Only the index travels in the intent, so the list is
     * published through the manager's static slot before the episode screen is launched. The
     * intent goes to AdLoader inside an AdCallback rather than being started here, and CLEAR_TOP
     * reuses an episode screen already on the stack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        Intent intent = new Intent(this, Podcast_1585509637_1c2a6913b3_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1585509637_1c2a6913b3_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new AdCallback(this, intent));
    }

    /**
     * Each entry's group id names the action and its item id carries the row, which
     * onContextItemSelected reads back: 4 share, 11 download and play, 12 download, 13 cancel, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Without a bound cache service,
     * only the header and share are offered.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null) {
                boolean isCurrent = false;
                // This branch covers a downloadable remote item that is not cached yet. Every
                // other item gets the play-control branch below.
                if (item != null && item.isDownloadable() && !item.hasLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                            // Downloading is offered unless the item is queued, downloading,
                            // downloaded or playing. Download-and-play is also hidden while
                            // streaming, so status STREAMING shows only the plain download entry.
                            canDownload = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean canCancel = audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancel)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                        // Streaming is offered only when the item is not already streaming,
                        // downloading, downloaded or playing.
                        canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    // A row counts as current only when the service holds this list and the row is
                    // its current index. That also guarantees a non-null audioService for the
                    // checks below.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position))
                            isCurrent = true;
                    }
                    if (isCurrent && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    // Stop is offered for a current item that is playing or paused, with rewind
                    // when its position is past zero. A row that is not current gets rewind when a
                    // stored priority above zero remains.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getPriority(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position))
                            isCurrent = true;
                    }
                    // This branch reads the list's playerState, which syncServicePlaylist copies
                    // from the service, rather than asking the service. Play is offered unless the
                    // row is current and playing.
                    AudioService.PlayerState state = playlist.playerState;
                    if (!isCurrent || state != AudioService.PlayerState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    if (isCurrent) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlayerState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getPriority(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for an item the cache service reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1585509637_1c2a6913b3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. The result code is not
        // consulted; canWriteSettings decides. A grant continues to the storage permission with
        // the saved type and row, and a refusal drops them.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // The play button hands this list to the service and plays its current row, or row 0 when
        // no list exists.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1585509637_1c2a6913b3");
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service holds this list, the previous action goes to the service. Otherwise
            // only the local current index moves back and the rows are redrawn, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                getString(R.string.audio_shuffle_is_on);
            else
                getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
            // each step. Without a playlist the mode counts as OFF, so the tap sets ONE_TRACK on
            // the service and in preferences only.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Item id -1 marks an entry that is not a row action, and it goes to the superclass.
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Group 6 stores the row's item and shows the progress dialog, whose onPrepareDialog
        // starts the info fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 run only when their flag allows. They first obtain the write-settings
        // grant when needed, then the storage permission, and then set the sound.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share text comes from describeItem. An empty result falls back to
                            // the activity name.
                            String text = describeItem(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ThemeHelper.getActivityName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A play pending intent with a fresh request code is passed to the
                        // download as its autoplay intent. When the cache service is not bound,
                        // the same request goes out as a DOWNLOAD intent. Live streams and items
                        // that cannot be downloaded are skipped.
                        int requestCode = UniqueIdGenerator.nextId();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", true);
                                intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1585509637_1c2a6913b3");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Downloads without autoplay, directly or by intent when the cache service is unbound.
            // Live streams and items that cannot be downloaded are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", false);
                            startService(intent);
                        } else
                            audioCacheService.downloadAutoplay(audioItem.uri, false);
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Stream and play both go through playTrack, which resumes from the stored priority
            // when one exists.
            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1585509637_1c2a6913b3");
                break;
            // Pause and stop act only on the row the service is currently playing from this list.
            // Other rows are ignored but are still reported as handled.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind on the current track seeks the player to 0 and zeroes the stored priority. On
            // another row only the priority is zeroed, so its next play starts from the beginning.
            // The rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPriority(playlist.getItemUri(position), 0);
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPriority(playlist.getItemUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, through the service or through a DELETE intent when it is
            // unbound. The DELETED broadcast then shows a toast.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.synobex.order.quotes.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else
                            audioCacheService.deleteFile(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1585509637_1c2a6913b3_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeHelper.getActivityIndex(this);
        }
        boolean trackInfoPending;
        // Restores track-info, status and progress state. trackInfoPending becomes true when the
        // dialog was showing or a fetch was in flight, and it only steers the load age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When a manager load or expand is already running, no new one is started. On a fresh
        // launch, expandability is worked out again, and the spinner resumes if an expand is under
        // way.
        boolean managerBusy = Podcast_1585509637_1c2a6913b3_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerBusy) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1585509637_1c2a6913b3_track_types, R.array.Podcast_1585509637_1c2a6913b3_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // maxAge is 0 while track info is showing or pending. Otherwise it is
                // 60*60*24*1000 = 86,400,000 ms, one day.
                long maxAge = 0;
                if (showingTrackInfo || trackInfoPending)
                    maxAge = 0;
                else
                    maxAge = 60 * 60 * 24 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expanding is built here from the four resource arrays and
                // shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast_1585509637_1c2a6913b3/podcast_playlist_4";
                builder = builder.withResources(this,
                        R.array.Podcast_1585509637_1c2a6913b3_track_files, R.array.Podcast_1585509637_1c2a6913b3_track_titles,
                        R.array.Podcast_1585509637_1c2a6913b3_track_descriptions, R.array.Podcast_1585509637_1c2a6913b3_track_types);
                builder.kind = Playlist.PlaylistKind.MANUAL;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Podcast_1585509637_1c2a6913b3_track_types, R.array.Podcast_1585509637_1c2a6913b3_track_files);
                refreshNeeded = expandable;
                playlistExpandable = expandable;
            }
            if (Podcast_1585509637_1c2a6913b3_PlaylistManager.isExpanding(this))
                startProgress();
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Triggered when Activity needs a Dialog
     **/
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info alert and dialog 3 the progress spinner. As managed dialogs,
        // each is created once and refilled in onPrepareDialog on every show.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK and on cancel stops onSaveInstanceState from
                        // restoring a dismissed dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running fetch with interruption and
                        // removes the dialog. The next showDialog(3) then builds it afresh, and
                        // onPrepareDialog starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        boolean hasVisibleActions = true;
        // The share action is pinned to the toolbar when showShareAction is set and removed
        // otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item is kept only when refreshNeeded is set. Capturing it lets a deferred
        // spinner start now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, hasVisibleActions);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the service reference is dropped. Unbinding already
        // happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            // When the service has an active track, its now-playing text is used unless it is the
            // no_track placeholder, followed by the current item's URI. Example: text Ep 2 and URI
            // u give the listening_to string for Ep 2, a space, then u. Otherwise the list's
            // current item is described, and the activity name is the last fallback.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ThemeHelper.getActivityName(this, themeColor));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so they reach the superclass.
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.refresh: {
                // The list position is saved before expanding, so the refreshAdapter call after
                // PLAYLIST_EXPANDED scrolls back to it.
                saveListPosition();
                expandPlaylist();
                handled = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1585509637_1c2a6913b3");
                Analytics.logSecondaryEvent("Podcast", "Refresh", null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Opens the episode screen on the current row only when the service holds this list
            // and the list has a current index. This is the same test onPrepareOptionsMenu uses to
            // show the item.
            case R.id.goto_current_track: {
                boolean valid = false;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    int currentTrack = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrack != -1)
                        valid = true;
                }
                if (valid) {
                    int index = playlist.getCurrentIndex();
                    intent = new Intent(this, Podcast_1585509637_1c2a6913b3_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast_1585509637_1c2a6913b3_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on every pause, so restoreScrollPosition can return to it.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is refilled only while showingTrackInfo is set. Artist, album, year,
                // shoutcast status and description each have a heading, a rule line and a text
                // view, shown together when the text is non-empty and hidden with GONE otherwise.
                // The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    View sep = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    sep = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    sep = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    sep = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    sep = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's views have been
                            // laid out.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                // Dialog 3 starts the fetch that suits the item. Live streams go to RemoteInfoTask
                // unless isNewBadHtml says the URI already failed, assets go to AssetInfoTask, and
                // anything else goes to HttpTrackInfoTask. A null pendingItem shows an error
                // dialog instead.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            InfoTaskHandler trackInfoHandler = new InfoTaskHandler(item) {
                                @Override
                                public void taskSucceeded(ShoutcastInfo info) {
                                    AudioItem item = (AudioItem) getObject();
                                    // An empty result marks the stream as bad, so the next request
                                    // skips the network. showTrackInfo shows the dialog in either
                                    // case.
                                    if (info == ShoutcastInfo.empty())
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void taskFailed() {
                                    final AudioItem item = (AudioItem) getObject();
                                    // A failure also marks the stream as bad. It then posts a
                                    // dialog whose message links to the stream URI, labelled by
                                    // the item title or the link_to_live_stream string.
                                    lastBadHtml = item.uri;
                                    pendingTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                String link = String.format("<a href=\"%s\">%s</a>", item.uri,
                                                        (item.title != null && item.title.length() > 0) ? item.title :
                                                                getString(R.string.link_to_live_stream));
                                                String text = getString(R.string.info_dialog_message_1, link) +
                                                        "<p>" +
                                                        getString(R.string.info_dialog_message_2);
                                                AlertDialog.Builder builder = new AlertDialog.Builder(Podcast_1585509637_1c2a6913b3.this);
                                                builder.setTitle(R.string.info_dialog_title);
                                                builder.setMessage(Html.fromHtml(text));
                                                builder.setPositiveButton(android.R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
                                                AlertDialog dialog = builder.create();
                                                // The message view exists only after show, so the
                                                // link movement method is set then to make the link
                                                // tappable.
                                                dialog.show();
                                                ((TextView) dialog.findViewById(android.R.id.message))
                                                        .setMovementMethod(LinkMovementMethod.getInstance());
                                            }
                                        });
                                    }
                                    Analytics.logSecondaryEvent("Podcast", "Show Track Info", "Could not retrieve info");
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(trackInfoHandler);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoTaskHandler trackInfoHandler = new InfoTaskHandler(item) {
                            @Override
                            public void taskSucceeded(TrackMetadata metadata) {
                                AudioItem item = (AudioItem) getObject();
                                pendingTask = null;
                                pendingItem = null;
                                // Both runnables go to the same handler, so the spinner is removed
                                // before dialog 2 is shown.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                                trackInfoTitle = metadata.title;
                                trackInfoArtist = metadata.artist;
                                trackInfoAlbum = metadata.album;
                                trackInfoYear = String.valueOf(metadata.year);
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDialog(2);
                                        }
                                    });
                                }
                                Analytics.logSecondaryEvent("Podcast", "Show Track Info", "Success");
                            }

                            @Override
                            public void taskFailed() {
                                final AudioItem item = (AudioItem) getObject();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String link = String.format("<a href=\"%s\">%s</a>", item.uri,
                                                    (item.title != null && item.title.length() > 0) ? item.title :
                                                            getString(R.string.link_to_audio_file));
                                            String text = getString(R.string.info_dialog_message_1, link) +
                                                    "<p>" +
                                                    getString(R.string.info_dialog_message_2);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Podcast_1585509637_1c2a6913b3.this);
                                            builder.setTitle(R.string.info_dialog_title);
                                            builder.setMessage(Html.fromHtml(text));
                                            builder.setPositiveButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                            ((TextView) dialog.findViewById(android.R.id.message))
                                                    .setMovementMethod(LinkMovementMethod.getInstance());
                                        }
                                    });
                                }
                                Analytics.logSecondaryEvent("Podcast", "Show Track Info", "Could not retrieve info");
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackInfoHandler);
                            pendingTask = task;
                            try {
                                AssetManager assets = getAssets();
                                String uri = item.uri;
                                // A non-empty playlist folder prefixes the asset path. Example:
                                // folder sounds and URI a.mp3 open sounds/a.mp3.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                AssetFileDescriptor fileDescriptor = assets.openFd(uri);
                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String link = String.format("<a href=\"%s\">%s</a>", item.uri,
                                                    (item.title != null && item.title.length() > 0) ? item.title :
                                                            getString(R.string.link_to_audio_file));
                                            String text = getString(R.string.info_dialog_message_1, link) +
                                                    "<p>" +
                                                    getString(R.string.info_dialog_message_2);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Podcast_1585509637_1c2a6913b3.this);
                                            builder.setTitle(R.string.info_dialog_title);
                                            builder.setMessage(Html.fromHtml(text));
                                            builder.setPositiveButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                            ((TextView) dialog.findViewById(android.R.id.message))
                                                    .setMovementMethod(LinkMovementMethod.getInstance());
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpTrackInfoTask task = new HttpTrackInfoTask(trackInfoHandler);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                AlertDialog.Builder builder = new AlertDialog.Builder(Podcast_1585509637_1c2a6913b3.this);
                                builder.setTitle(R.string.info_dialog_title);
                                builder.setMessage(R.string.error_getting_track_info);
                                builder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }
                    Analytics.logSecondaryEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service holds this list and the
        // list has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean valid = false;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                int currentTrack = playlist.getCurrentIndex();
                if (samePlaylist && currentTrack != -1)
                    valid = true;
            }
            item.setVisible(valid);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone types that requestStoragePermission used as request codes.
        // The stored row is used because the callback carries none, and the pending request is
        // cleared afterwards whatever the answer.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed. The manager's stored status picks the step:
        // EXPANDED expands again from resources, and SAVED reloads with a one-day maximum age.
        // Other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.resumeAds();
            PlaylistStatus status = Podcast_1585509637_1c2a6913b3_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a fetch is in flight. onCreate treats its presence as a
        // pending info request.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing. Otherwise no offset is
        // written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayMode(this);
        // The player is bound with a START intent and is not started as a service here.
        // serviceStarted is set first, so playTrack and later starts do not bind again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.synobex.order.quotes.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound with BIND_IMPORTANT. Because it was started,
        // it keeps running after onStop unbinds. When it is still bound, its files are selected
        // again instead.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.synobex.order.quotes.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1585509637_1c2a6913b3_cache.dat");
        }
        // Each receiver is registered only while its field is null, which onStop restores. A start
        // therefore never registers the same receiver twice.
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.DELETED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.LOADED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.synobex.order.quotes.broadcast.STATE_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.POSITION_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.TRACK_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.synobex.order.quotes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.synobex.order.quotes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved through the manager unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Podcast_1585509637_1c2a6913b3_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in flight, since serviceStarted is set as soon as
        // bindService is called. audioService itself is kept until onDestroy.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // The adapter drops the cache service and the cache is asked to save. Only then is the
        // service unbound and its reference cleared.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheManager(null);
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and the spinner is collapsed.
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int statusBarColor) {
        // -1 means no swatch color, so the previous toolbar color stays.
        if (defaultColor != -1)
            toolbarColor = defaultColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.synobex.order.quotes.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.synobex.order.quotes.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlayingList;
            if ("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was on this list is checked before the list is replaced. A
                // connected service holding no list also counts as true, so the new list is handed
                // to it; no service counts as false.
                if (audioService != null) {
                    wasPlayingList = true;
                    if (audioService.getPlaylist() != null)
                        wasPlayingList = audioService.getPlaylist().isSamePlaylist(playlist);
                } else
                    wasPlayingList = false;
                // The new list from the manager's static slot gets repeat OFF and the current
                // playback order. It is then reconciled with the service, shown and saved again.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getShuffleMode();
                Playlist newPlaylist = Podcast_1585509637_1c2a6913b3_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt by expanding the
                // resources.
                expandPlaylist();
            } else if ("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded list follows the same steps without the save, since the expand
                // request already asks the manager to save. The spinner then stops.
                if (audioService != null) {
                    wasPlayingList = true;
                    if (audioService.getPlaylist() != null)
                        wasPlayingList = audioService.getPlaylist().isSamePlaylist(playlist);
                } else
                    wasPlayingList = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getShuffleMode();
                Playlist newPlaylist = Podcast_1585509637_1c2a6913b3_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopProgress();
            } else if ("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.synobex.order.quotes.Podcast_1585509637_1c2a6913b3.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned back into a PlaylistStatus by name, and a name
                // outside the enum makes valueOf throw. Only ERROR_EXPANDING stops the spinner.
                String status = intent.getStringExtra("com.synobex.order.quotes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus expandStatus = PlaylistStatus.valueOf(status);
                    switch (expandStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A status change only needs the rows redrawn.
            if ("com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion shows a toast only when the URI belongs to this list.
                String uri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1585509637_1c2a6913b3.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the two cache files this screen selects trigger a new sync pass
                // and a redraw.
                String filename = intent.getStringExtra("com.synobex.order.quotes.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585509637_1c2a6913b3_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.ERROR".equals(action)) {
                // Error messages from the cache service are shown as long toasts when they are
                // non-empty.
                String message = intent.getStringExtra("com.synobex.order.quotes.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1585509637_1c2a6913b3.this, message, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds this list, whatever its playback
            // state.
            boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
            if (!isCurrentPlaylist)
                return;
            if ("com.synobex.order.quotes.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.synobex.order.quotes.extra.STATE");
                intent.getIntExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.synobex.order.quotes.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time text once the seek bar exists. A
                // missing position extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.synobex.order.quotes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = FormatUtils.formatPosition(position);
                    if (timeView == null)
                        timeView = (TextView) findViewById(R.id.time_current);
                    if (timeView != null)
                        timeView.setText(timeText);
                }
            } else if ("com.synobex.order.quotes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.synobex.order.quotes.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.synobex.order.quotes.broadcast.ERROR".equals(action)) {
                // Player errors replace the status line.
                String message = intent.getStringExtra("com.synobex.order.quotes.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with the player's state,
     * for every item of the current playlist. It runs on a worker thread and reads the activity's
     * playlist, audioService and audioCacheService once, at its start, since onStop and onDestroy
     * clear them meanwhile. It stops early between items when cancelled; onStop cancels it. A new
     * instance is created on each service connection and on each cache LOADED broadcast.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
            // changed records whether any entry was written, so onPostExecute redraws only after a
            // real change.
            boolean changed = false;
            Playlist playlist = Podcast_1585509637_1c2a6913b3.this.playlist;
            AudioService audioService = Podcast_1585509637_1c2a6913b3.this.audioService;
            AudioCacheService audioCacheService = Podcast_1585509637_1c2a6913b3.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // While storage is unavailable, every downloaded entry counts as missing its file.
                // Example: a downloaded entry with a valid file name is unmarked, and a DOWNLOADED
                // entry is reset to NONE.
                boolean ready = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The service's current item is compared only when the service plays this
                    // list. Otherwise the placeholder from AudioItem.empty() is compared instead.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = null;
                    if (samePlaylist)
                        current = audioService.getCurrentItem();
                    else
                        current = AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(current);
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // An entry flagged downloaded whose file is missing, has no name,
                                // or sits on unavailable storage is unmarked.
                                if (cacheItem.downloaded) {
                                    boolean itemFileExists = (ready && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(uri)).exists());
                                    if (!itemFileExists) {
                                        audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemFileExists = (ready && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(uri)).exists());
                                    if (itemFileExists)
                                        audioCacheService.setCached(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // cacheItem was read before the flag and status updates. The status
                                // tested here is the one from before this pass, not the value just
                                // written.
                                CacheItem.CacheState status = cacheItem.status;
                                // With auto-download on, queued entries that can be downloaded and
                                // are not live start downloading without autoplay.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        audioCacheService.downloadAutoplay(item.uri, false);
                                } else {
                                    // A stale PLAYING or STREAMING status on an entry that is not
                                    // the player's current item is reset to STOPPED.
                                    if (status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !isCurrent) {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item's status follows the player: playing a stream gives
                            // STREAMING, other playback gives PLAYING, and paused gives PAUSED. In
                            // any other state, continue skips the write.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState status;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        status = CacheItem.CacheState.STREAMING;
                                    else
                                        status = CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused())
                                    status = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                                audioCacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player only the file checks run, and no playback status
                    // is touched.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean itemFileExists = (ready && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(uri)).exists());
                                    if (!itemFileExists) {
                                        audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemFileExists = (ready && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(uri)).exists());
                                    if (itemFileExists)
                                        audioCacheService.setCached(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // After completion, the rows are redrawn only when the pass was not cancelled,
            // something changed and the list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
