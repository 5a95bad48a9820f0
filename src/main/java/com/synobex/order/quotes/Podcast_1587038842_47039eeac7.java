/*
 * Shows a podcast's episode list in a RecyclerView, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. When the track resources are
 * expandable, the list comes from a separate playlist manager service that loads, expands and
 * saves it and answers by local broadcast. Otherwise the list is built straight from resource
 * arrays. onStart binds both services and registers four local receivers, and onStop saves,
 * cancels the cache sync, unbinds and unregisters them again. Once the audio service connects, the
 * activity hands over or adopts the playlist, runs a CacheSyncTask to match cache records against
 * disk, and starts any pending auto-play track. Menu and context-menu choices become service
 * intents for play, pause, stop, rewind, download, delete, share, track info and ringtone setting,
 * and ringtone setting is gated behind write-settings and storage permissions.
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

public class Podcast_1587038842_47039eeac7 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Name of the listing file the playlist manager reads and writes. The same name goes into the
     * load, expand and save intents and into the load PendingIntent embedded in every play intent,
     * so all of them refer to one stored copy of this screen's playlist.
     */
    private static final String LISTING_FILENAME = "Podcast_1587038842_47039eeac7_playlist.json";

    /**
     * Static, so every instance of this activity shares one helper; here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
            new AndromoActivity.ActivityHelper();

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop, so it only hears results while the activity is started.
     */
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
     * Reacts to cache service broadcasts between onStart and onStop. It reads the outer
     * recyclerView and playlist fields directly, so it depends on onCreate having set up the list
     * before onStart registers it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A STATUS_CHANGE broadcast carries no position here, so the whole list is redrawn
                // to pick up the new cache states.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                // A uri is only looked up when it is non-empty and a playlist is loaded; anything
                // else is dropped without effect.
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.synobex.order.quotes.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // indexOfUri returns -1 when the uri is not in this playlist, so deleting a
                    // file that belongs to another list shows no toast here.
                    int position = playlist.indexOfUri(fromUri);
                    if (position != -1) {
                        Toast toast = Toast.makeText(Podcast_1587038842_47039eeac7.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.synobex.order.quotes.extra.FILENAME");
                // Only the two cache files this screen selects and preloads in cacheConnection and
                // onStart are acted on. A LOADED broadcast for any other file sharing the service
                // is ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1587038842_47039eeac7_cache.dat"))) {
                    // A fresh sync task checks the newly loaded records against the files on disk
                    // and the audio service's state, and then the list is redrawn at once with
                    // whatever is known now.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.synobex.order.quotes.AudioCache.broadcast.ERROR".equals(action)) {
                // The service's message is shown as is; a null or empty message shows nothing.
                String error = intent.getStringExtra("com.synobex.order.quotes.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast toast = Toast.makeText(Podcast_1587038842_47039eeac7.this, error, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }
    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE requests this activity
     * sends, and swaps the loaded or expanded playlist into the screen and into the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Because && binds tighter than ||, this is true when the service is bound and
                // either holds no playlist or holds this same playlist. Example: bound service
                // with a null playlist gives !(false || false) = true; bound service on another
                // list gives !(false || (true && true)) = false; no service gives false.
                boolean playlistWasPlaying = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is reset to OFF on every load, whatever setRepeatMode last stored in
                // the preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                // The manager publishes its result through a static current playlist; null means
                // nothing usable came back and the old list stays on screen.
                Playlist newPlaylist = Podcast_1587038842_47039eeac7_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // The service's position and player state are carried over first, so the
                    // adapter and the saved copy both see the new list already pointing at the
                    // playing track.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Saved only on a plain load; the expand path relies on SAVE_AFTER_EXPANDING,
                    // which expandPlaylist sets in its intent.
                    savePlaylist();
                    // When the service was on this list, it is pointed at the replacement object,
                    // so later index changes on the screen and in the service act on the same
                    // instance.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Forces onPrepareOptionsMenu to run again, so the goto_current_track item is
                    // shown or hidden for the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from its sources, which
                // also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same test as in the LOADED branch: true only when the service is bound and has
                // no playlist or this same one.
                boolean playlistWasPlaying = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1587038842_47039eeac7_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not the expansion returned a playlist.
                stopRefreshAnimation();
            } else if ("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.synobex.order.quotes.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not an
                    // PlaylistStatus constant. Only null is guarded.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only a failed expansion needs handling here, because it is the one case that
                    // leaves the refresh spinner running.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Follows the audio service's state, position and error broadcasts for as long as the receiver
     * is registered (onStart to onStop).
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another list's progress or errors never show on this screen.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.synobex.order.quotes.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.synobex.order.quotes.extra.STATE");
                intent.getIntExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 0);

                // A state change redraws every row, because any row's play or pause indicator may
                // have changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.synobex.order.quotes.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while there is no seek bar; onStop clears the bar.
                if (progressBar == null) {
                } else {
                    // The position defaults to 0 when the extra is missing. The same value drives
                    // both the seek bar and the text label, so the two always agree.
                    int currentSeekPosition = intent.getIntExtra("com.synobex.order.quotes.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentSeekPosition);
                    // The time label is looked up lazily, because onStop does not keep view
                    // references and the view may not have been found yet.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String label = FormatUtils.formatPosition(currentSeekPosition);
                        currentTimeView.setText(label);
                    }
                }
            } else if ("com.synobex.order.quotes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.synobex.order.quotes.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.synobex.order.quotes.broadcast.ERROR".equals(action)) {
                // The error text goes through showTrackTitle, which also keeps it in statusText,
                // so onSaveInstanceState carries it across recreation.
                String statusText = intent.getStringExtra("com.synobex.order.quotes.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    showTrackTitle(statusText);
                }
            }
        }
    }
    /**
     * Wraps the play intent as a service PendingIntent. The caller supplies a unique request code,
     * because with flags 0 a matching earlier PendingIntent with the same code would be returned
     * unchanged instead of carrying this track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String showTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, showTitle), 0);
    }
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                           String showTitle) {
        // The explicit AudioService component means the PLAY action reaches only that service.
        Intent playIntent = new Intent("com.synobex.order.quotes.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the same value the activity assigns to audioService.playerType wherever
        // it hands the service this list.
        playIntent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
        // The playlist id is added only when a playlist exists; a null playlist still yields a
        // usable intent with only the index.
        if (playlist != null) {
            playIntent.putExtra("com.synobex.order.quotes.extra.PLAYLIST_ID", playlist.id);
        }
        // The manager's action prefix lets whoever receives the play intent address this
        // particular playlist manager.
        playIntent.putExtra("com.synobex.order.quotes.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1587038842_47039eeac7_PlaylistManager.getActionPrefix());
        if (showTitle != null && !showTitle.isEmpty()) {
            playIntent.putExtra("com.synobex.order.quotes.extra.TITLE", showTitle);
        }
        // A load PendingIntent for this listing file rides along inside the play intent, so the
        // receiver can ask the manager to load the playlist the intent refers to.
        Intent loadIntent = Podcast_1587038842_47039eeac7_PlaylistManager.createLoadIntent(context, LISTING_FILENAME);
        playIntent.putExtra("com.synobex.order.quotes.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, UniqueIdGenerator.nextId(), loadIntent, 0));
        return playIntent;
    }
    /**
     * Builds the share text for an item. Example: title "Ep 1", artist "Ann", album "Show" and no
     * date give "Ep 1 (Ann, Show) " followed by the uri, placed in the listening_to string. With no
     * title, only the uri is used.
     */
    private String buildTrackLabel(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String label = null;
                String artist = item.artist;
                String album = item.album;
                String trackPubDate = item.pubDate;
                // Each of the three parts counts as absent when it is null or empty; the seven
                // combinations below pick which parts go inside the parentheses.
                boolean noArtist  = (artist == null || artist.length() == 0);
                boolean noAlbum   = (album == null || album.length() == 0);
                boolean noPubDate = (trackPubDate == null || trackPubDate.length() == 0);
                // With no artist, album or date, the parentheses are left out entirely.
                if (noArtist && noAlbum && noPubDate) {
                    label = title;
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    // Branches run from the most complete combination to single parts. Example:
                    // artist "Ann", no album, a date present gives "Ep 1 (Ann, " plus the
                    // abbreviated date plus ")".
                    if (!noArtist && !noAlbum && !noPubDate) {
                        sb.append(artist);
                        sb.append(", ");
                        sb.append(album);
                        sb.append(", ");
                        // The date string is parsed and then shown in the device's abbreviated
                        // date format; the Date from DateParser is used directly.
                        Date pubDate = DateParser.parse(trackPubDate);
                        sb.append(DateUtils.formatDateTime(this, pubDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    } else if (!noArtist && !noAlbum) {
                        sb.append(artist);
                        sb.append(", ");
                        sb.append(album);
                    } else if (!noArtist && !noPubDate) {
                        sb.append(artist);
                        sb.append(", ");
                        Date pubDate = DateParser.parse(trackPubDate);
                        sb.append(DateUtils.formatDateTime(this, pubDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    } else if (!noAlbum && !noPubDate) {
                        sb.append(album);
                        sb.append(", ");
                        Date pubDate = DateParser.parse(trackPubDate);
                        sb.append(DateUtils.formatDateTime(this, pubDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    } else if (!noArtist) {
                        sb.append(artist);
                    } else if (!noAlbum) {
                        sb.append(album);
                    } else {
                        Date pubDate = DateParser.parse(trackPubDate);
                        sb.append(DateUtils.formatDateTime(this, pubDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    sb.append(")");
                    label = sb.toString();
                }
                // With a non-empty title the label is never empty at this point, so one space
                // always separates it from the uri.
                if (label.length() > 0) {
                    label = label + " ";
                }
                label = label + item.uri;
                itemTitle = label;
            } else {
                // With no title the uri alone is used; a null or empty uri leaves itemTitle empty,
                // and listening_to is then filled with an empty string.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }
    /**
     * Maps one of the three RingtoneManager types to its display label for messages. Any other
     * value throws IllegalArgumentException; startSetRingtone only passes the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resource = -1;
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
        return getString(resource);
    }
    /**
     * Ids for the old managed-dialog API: showDialog creates the dialog through onCreateDialog and
     * refills it through onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Static, so it is shared by all instances; it gates the download and download-and-play
     * entries of the context menu.
     */
    private static boolean downloadOptionsEnabled;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no theme index has been chosen yet; onCreate fills it from ThemeHelper, and sharing
     * uses it for the fallback activity name.
     */
    int themeColor = -1;
    /**
     * When true, the first service connection or adapter refresh starts track 0; it is cleared
     * once that has been tried.
     */
    private boolean autoStartPending;
    /**
     * Uri that isNotLastBadHtml compares against; a live stream with exactly this uri skips the
     * remote info fetch. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private CacheManager cacheSource;
    /**
     * Ringtone type (1 to 3) and row index kept across the permission dialogs and the system
     * settings round trip; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private AudioService audioService;
    /**
     * audioConnecting is set before bindService, so a second onStart does not bind twice and
     * onStop still unbinds when the connection has not completed yet.
     */
    private boolean audioBound = false;
    private boolean audioConnecting = false;
    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastDurationMs   = -536870913;
    private String statusText;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * Flipped by the blinker on each tick to alternate the time label between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    boolean showingTrackInfo;
    /**
     * Set when the activity is retained across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; it is restored from saved state or set when
     * the playlist is expandable.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is inflated.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheConnecting;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The running info fetch, so the progress dialog's cancel and onDestroy can stop it;
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The info fields hold the track info dialog's contents, so onPrepareDialog can refill the
     * dialog after recreation from onSaveInstanceState.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created while the activity is being constructed, so it posts to the main thread; info task
     * results use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, played once the service and
     * playlist are both ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding handler for AudioService. Until onServiceConnected runs, audioService stays null and
     * most playback paths do nothing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            // The service comes from the binder's reference; get() may give null, which the
            // playlist check below guards against.
            audioService = (AudioService)binder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, adopts this activity's playlist and is
                // marked active for it.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                } else {
                    // When the service already plays this same list, the activity takes the
                    // service's instance, so index and player state match what is actually
                    // playing. A service on a different list is left untouched.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // The cache is reconciled now that the service state is known, so playing or
                // streaming records reflect this service.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit auto-play track wins over autoStartPending, and both are cleared so
                // neither fires again on a later reconnect. Unlike refreshAdapter, this path plays
                // without checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            // Rebuilds the options menu, so goto_current_track reflects the now-connected service.
            supportInvalidateOptionsMenu();
        }


        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            audioBound = false;
        }
    };
    /**
     * Binding handler for AudioCacheService; it feeds the cache service to the list adapter and
     * triggers a cache reconcile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and preloads this screen's own; the LOADED broadcast
            // for either one starts another sync in AudioCacheServiceReceiver.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1587038842_47039eeac7_cache.dat");
            // The playlist is re-marked active on the audio service only when that service is
            // playing this same list.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlaylistActive(true);
            }

            // The adapter gets the cache service, so rows can query cache state from now on.
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }


        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // On disconnect the adapter drops its cache manager, so rows no longer query a service
            // that has gone away.
            cacheBound = false;
            cacheSource = null;
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };
    /**
     * Each tick shows or hides the time label and then flips titleBlinkOn. Starting from false,
     * the first tick hides it, the next shows it, and so on; without a label the tick does
     * nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

                                        @Override
                                        public final void run() {
                                            if (currentTimeView == null) {
                                                return;
                                            }

                                            currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                                            titleBlinkOn = !titleBlinkOn;
                                        }
                                    }
    );
    /**
     * Polls the service for the current position and re-posts itself every 1000 ms while the
     * service reports playing, so polling stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 is treated as no position: the bar is set to -1, which ProgressBar clamps
                    // to its minimum, and the label reads "0:00".
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String label = FormatUtils.formatPosition(seekPosition);
                            currentTimeView.setText(label);
                        }
                    } else {
                        progressBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // postDelayed on the bar ties the next tick to that view's handler.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Takes a ringtone type of 1, 2 or 3 and a row index. If storage write permission is granted
     * it starts the ringtone job at once; otherwise it keeps both values pending and asks for the
     * permission. The type doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void saveWithStoragePermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the system says it should be; otherwise the
            // permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission; Cancel or any other button drops the pending
                        // request, so a later result cannot act on stale values.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType equals ringtoneType here, so the request
                                // code is 1, 2 or 3 as onRequestPermissionsResult expects.
                                ActivityCompat.requestPermissions(Podcast_1587038842_47039eeac7.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionRationale(message, dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Example: type 2 becomes RingtoneManager.TYPE_NOTIFICATION. Any value other than 1 to
            // 3 does nothing, but the pending values are cleared either way.
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Always shows a rationale first. OK opens the system write-settings screen with request code
     * 50; onActivityResult then checks the permission again and, if it was granted, continues with
     * saveWithStoragePermission using the stored pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.synobex.order.quotes"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(message, dialogListener, cancelListener);
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument; backing out
     * of the dialog goes to the separate cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Asks the playlist manager to load the saved listing file, passing the age limit in
     * milliseconds. The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.action.LOAD",
                null, this, Podcast_1587038842_47039eeac7_PlaylistManager.class);
        loadIntent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILENAME",
                LISTING_FILENAME);
        loadIntent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    /**
     * Called by the info task listeners once results arrive. The task and pendingItem are cleared
     * first, so a save after this point does not record the item as still being fetched. The
     * dialog work is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }

        final ShoutcastInfo info = shoutcastInfo;
        handler.post(new Runnable() {

            @Override
            public final void run() {
                removeDialog(DIALOG_PROGRESS);
                String shoutcastStatus = null;

                // An identity comparison against the shared empty value. A null or empty result
                // shows the title only and leaves the status text empty, which hides the shoutcast
                // section in onPrepareDialog.
                if (info == null || info == ShoutcastInfo.empty()) {
                    infoTitle = item.title;
                    shoutcastStatus = "";
                } else {
                    String separator = System.getProperty("line.separator");
                    // A non-empty server description follows the title after two line separators.
                    infoTitle = info.getDescription().length() > 0 ?
                            item.title + separator + separator + info.getDescription() : item.title;
                    StringBuilder sb = new StringBuilder();
                    // A serverStatus of 0 reads as offline; any other value reads as online.
                    sb.append(getString(info.serverStatus == 0 ?
                            R.string.metadata_status_offline :
                            R.string.metadata_status_online));
                    sb.append(separator);
                    sb.append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners));
                    sb.append(separator);
                    sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                    sb.append(separator);
                    sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                    sb.append(separator);
                    sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                    shoutcastStatus = sb.toString();
                }
                infoShoutcast = shoutcastStatus;
                // Artist, album and year are always blanked here, so those sections stay hidden in
                // the info dialog.
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;
                infoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // The analytics label depends on whether the item's uri equals lastBadHtml.
                Analytics.logSecondaryEvent("Podcast", "Show Track Info",
                        (isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
            }
        });
    }
    /**
     * Applies a repeat mode to the service and the current playlist, stores it under REPEAT_MODE,
     * and shows the message if one is given. A single toast is reused, so quick repeated taps
     * replace its text instead of queueing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.synobex.order.quotes.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // commit writes synchronously; the mode is stored by enum name.
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * A null uri counts as the bad one and returns false, so a stream with no uri never starts a
     * remote fetch.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    /**
     * Hands newPlaylist to the service while keeping its playback position. Without a service or
     * without newPlaylist it does nothing. When the service's list differs from the current one
     * and is not the same playlist, it returns before handing anything over, so another list keeps
     * playing untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isEmptyListFixEnabled();
                // This compares against the playlist field, which the PlaylistManagerReceiver has
                // already set to newPlaylist before calling here.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the playing item is looked up in the new list, first
                    // by item and then by uri. Example: index -1 with the playing episode now at
                    // position 4 gives index 4.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem cachedItem = audioService.getCurrentItem();
                        if (cachedItem != null) {
                            index = newPlaylist.indexOfItem(cachedItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(cachedItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's own index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service, so populateContextMenu can read it
                // from the playlist.
                newPlaylist.playerState = audioService.playerState;
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the transport buttons and the shuffle and repeat indicators; a null view is
        // ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is re-pointed at this list before playing, so Play always plays this
                // screen's list at its current index, or index 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent svc = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                svc.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", trackIndex);
                svc.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);
                startService(svc);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1587038842_47039eeac7");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.prev) {
            // While the service holds this list, the service moves to the previous track.
            // Otherwise only the local cursor moves and the rows are redrawn, so nothing starts
            // playing.
            if (isPlaylistPlaying()) {
                Intent svc = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.next) {
            // Mirrors prev: the service skips when it holds this list; otherwise the cursor
            // advances locally with reason MANUAL.
            if (isPlaylistPlaying()) {
                Intent svc = new Intent(audioService.getSkipAction(), null, this,
                        audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaybackOrder shuffleMode = getShuffleMode();
            String message = null;
            if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts at OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Stores the text for onSaveInstanceState and sets it on the title view, which is looked up
     * again whenever it has been cleared.
     */
    private void showTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }
    /**
     * The playlist index is set before the adapter lookup, so the list shows the chosen row even
     * when nothing can be played. Playback starts only when the adapter returns an item and the
     * service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Intent svc = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            svc.putExtra("com.synobex.order.quotes.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // A non-negative value from getPriority for the uri is sent as SEEK_TO. The rewind
                // action sets it to 0, and populateContextMenu offers rewind when it is above 0.
                int seekTo = cacheService.getPriority(item.uri);
                if (seekTo >= 0) {
                    svc.putExtra("com.synobex.order.quotes.extra.SEEK_TO", seekTo);
                }
            }

            startService(svc);
            // Cleared so the next showTrackTitle finds the view again.
            titleView = null;

            // The service is started first, then bound if needed; audioConnecting is set so
            // onStart and onStop see a bind in progress.
            if (!audioBound) {
                audioConnecting = true;
                bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Runs the checks in order and stops at the first failure with a toast: storage mounted,
     * playlist present, valid index with an item, not a live stream, and a phone radio for the
     * ringtone type only. When all pass, SetRingtoneService gets the item, the playlist folder and
     * the RingtoneManager type, and replies by broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtone(int index, int type) {
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist == null) {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        boolean isValidIndex = playlist.isValidIndex(index);
        AudioItem selectedItem = isValidIndex ? playlist.getItem(index) : null;
        if (selectedItem == null) {
            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (selectedItem.trackType.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.synobex.order.quotes.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.synobex.order.quotes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.synobex.order.quotes.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1587038842_47039eeac7_activity_title);

        // The RecyclerView is taken from the layout that setContentView inflated, and its layout
        // manager is kept for saving and restoring the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getActivityIndex(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the info dialog state and the refresh flags. restoringTrackInfo becomes true
        // when the dialog was open or an info fetch was still in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final boolean isResuming = restoringTrackInfo;

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // "AutoPlayTrack" picks a track to play once the service connects; -1 means none.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start of track 0 is off for every launch, so only an explicit AutoPlayTrack plays
        // anything.
        autoStartPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file and any other
        // list is built from resource arrays at once. When the manager is busy, its result arrives
        // by broadcast instead, so only the refresh flags and the spinner are restored here.
        if (!Podcast_1587038842_47039eeac7_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1587038842_47039eeac7_track_types, R.array.Podcast_1587038842_47039eeac7_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh launch allows a saved copy up to one day old; recreation with
                // the info dialog open or a fetch pending passes 0.
                long maxAge = (!showingTrackInfo && !isResuming) ? DateUtils.DAY_IN_MILLIS : 0;
                requestPlaylistLoad(maxAge);
            } else {
                // A non-expandable list is built from four parallel resource arrays with a fixed
                // path, and is sequential, with repeat off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast_1587038842_47039eeac7/podcast_playlist_3";
                builder = builder.withResources(this,
                        R.array.Podcast_1587038842_47039eeac7_track_files,
                        R.array.Podcast_1587038842_47039eeac7_track_titles,
                        R.array.Podcast_1587038842_47039eeac7_track_descriptions,
                        R.array.Podcast_1587038842_47039eeac7_track_types);
                builder.kind = Playlist.PlaylistKind.MANUAL;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.synobex.order.quotes.Podcast_1587038842_47039eeac7_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start, whether to show refresh follows expandability; after recreation
            // the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1587038842_47039eeac7_track_types, R.array.Podcast_1587038842_47039eeac7_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast_1587038842_47039eeac7_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current rotation is recorded from the default display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    /**
     * Publishes an empty playlist shell with this screen's settings as the manager's current
     * playlist, then sends the resource ids so the manager fills it and saves the result. The
     * spinner started here stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status or in onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1587038842_47039eeac7_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast_1587038842_47039eeac7/podcast_playlist_3";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.synobex.order.quotes.Podcast_1587038842_47039eeac7_Episode";
        Podcast_1587038842_47039eeac7_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1587038842_47039eeac7_track_files);
        expandIntent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1587038842_47039eeac7_track_titles);
        expandIntent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1587038842_47039eeac7_track_descriptions);
        expandIntent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1587038842_47039eeac7_track_types);
        expandIntent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILENAME", LISTING_FILENAME);
        // With this flag set, the manager saves after expanding, which is why the EXPANDED branch
        // of the receiver does not save.
        expandIntent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }
    /**
     * Creates the adapter on first use with the activity as all three listeners, and later just
     * swaps in the current playlist and cache service. It then restores the scroll position and
     * tries any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1587038842_47039eeac7));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheManager(cacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another list. Example: paused on this same list gives false, so the
                // auto track is dropped without playing.
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play track is cleared whether or not it played, so it is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                if (!autoStartPending) {
                    return;
                }
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }
    // The playback order is fixed to sequential, so the fallback branch is never taken.
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackOrder();
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    private void restoreScrollPosition() {
        // getPreferences uses a preferences file private to this activity; a missing value scrolls
        // to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }
    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentIndex == RecyclerView.NO_POSITION) {
            currentIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", currentIndex);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }
    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored. Otherwise the list is published through the manager's
        // static current playlist, and the episode intent goes to AdCallback along with the
        // interstitial request.
        if (index < 0) {
            return;
        }

        Intent episodeIntent = new Intent(this, Podcast_1587038842_47039eeac7_Episode.class);
        // CLEAR_TOP reuses an episode activity already in the back stack instead of stacking
        // another one.
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", index);

        Podcast_1587038842_47039eeac7_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new AdCallback(this, episodeIntent));
    }
    /**
     * Builds the context menu for one row. Each group id names an action handled in
     * onContextItemSelected, and the item id carries the row position. Without a cache service
     * only the share entry can appear.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            // The first branch covers an item that can be downloaded but has no local or cached
            // copy; every other item gets the play, stop and delete set below.
            if (item != null && item.isDownloadable() && !item.hasLocalFile()
                    && !cacheService.isCached(item.uri)) {
                if (downloadOptionsEnabled) {
                    String fromUri = item.uri;
                    boolean canDownload = false;
                    if (cacheService != null) {
                        CacheItem.CacheState itemState =
                                cacheService.getStatus(fromUri);
                        // Downloading is offered only when the item is not already queued,
                        // downloading, downloaded or playing.
                        canDownload =
                                itemState != CacheItem.CacheState.QUEUED &&
                                        itemState != CacheItem.CacheState.DOWNLOADING &&
                                        itemState != CacheItem.CacheState.DOWNLOADED &&
                                        itemState != CacheItem.CacheState.PLAYING;
                    }
                    if (canDownload) {
                        // Download-and-play is hidden while the item is streaming; a plain
                        // download is still offered.
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }

                boolean canCancel = false;
                String fromUri = item.uri;
                if (cacheService != null) {
                    CacheItem.CacheState itemState =
                            cacheService.getStatus(fromUri);
                    canCancel = (itemState == CacheItem.CacheState.DOWNLOADING);
                }
                if (canCancel) {
                    menu.add(13, position, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                String streamUri = item.uri;
                if (cacheService != null) {
                    CacheItem.CacheState itemState =
                            cacheService.getStatus(streamUri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canStream =
                            itemState != CacheItem.CacheState.STREAMING &&
                                    itemState != CacheItem.CacheState.DOWNLOADING &&
                                    itemState != CacheItem.CacheState.DOWNLOADED &&
                                    itemState != CacheItem.CacheState.PLAYING;
                }
                if (canStream) {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                }
                // A row counts as this track only when the service holds this list and the row is
                // its current index.
                boolean isThisTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));

                if (isThisTrack && audioService.isPlaying()) {
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                }

                // Rewind appears for the current track once its position is above 0, or for any
                // other row whose getPriority value is above 0.
                if (isThisTrack && (audioService.isPlaying() ||
                        audioService.isPaused())) {
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getPriority(item.uri) > 0) {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isThisTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));
                // The state comes from the playlist, which syncServicePlaylist fills from the
                // service.
                AudioService.PlayerState state = playlist.playerState;
                // Play is offered on every row except the current track while it plays; pause
                // covers playing or preparing, and stop covers any state but stopped.
                if (!isThisTrack || state != AudioService.PlayerState.Playing) {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (isThisTrack) {
                    if (state == AudioService.PlayerState.Playing ||
                            state == AudioService.PlayerState.Preparing) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlayerState.Stopped) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getPriority(item.uri) > 0) {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                // Delete appears only for items the cache service reports as cached.
                if (item != null && cacheService.isCached(item.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    /**
     * The item id is the row position and the group id selects the action. A position of
     * NO_POSITION, or an unknown group, goes to the superclass; every handled group returns true
     * even when a guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Ringtone actions first need write-settings access and then storage permission;
                // each step keeps the type and position pending across its dialog.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares the row's label as plain text; a missing playlist or item shows a toast
                // instead of starting a share.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String messageText = buildTrackLabel(selectedItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        ThemeHelper.getActivityName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Only downloadable, non-live items are downloaded; a live stream is silently
                    // ignored.
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.trackType.isLiveStream()) {
                            // A fresh request code keeps this download's play PendingIntent apart
                            // from those of other downloads.
                            int requestCode = UniqueIdGenerator.nextId();
                            PendingIntent playIntent = createPlayPendingIntent(this,
                                    playlist, position, selectedItem.title, requestCode);
                            if (playIntent != null) {
                                // A bound cache service is called directly. Otherwise the DOWNLOAD
                                // action is sent with AUTOPLAY true and the play PendingIntent, so
                                // playback can start once the file arrives.
                                if (cacheService != null) {
                                    cacheService.downloadFile(selectedItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.synobex.order.quotes.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.synobex.order.quotes.extra.FROM_URI",
                                            selectedItem.uri);
                                    downloadIntent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast_1587038842_47039eeac7");
                            } else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                // Same as group 11 but without autoplay.
                                cacheService.downloadAutoplay(selectedItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.synobex.order.quotes.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.synobex.order.quotes.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.synobex.order.quotes.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            // Stream and play both go through playTrack, which sends SEEK_TO from the cache
            // priority when it exists.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1587038842_47039eeac7");
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is this list's current track in the
                    // service; other rows do nothing.
                    boolean isThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isThisTrack) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        Intent svc = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(svc);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isThisTrack) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        Intent svc = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(svc);
                    }
                }
                break;
            case 18:
                // Rewinding the current track seeks the service to 0 and resets its stored
                // priority. For any other row only the priority is reset, and the list redraws in
                // both cases.
                boolean modifiedPlaylist = false;
                if (audioService != null && playlist != null) {
                    boolean isThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isThisTrack) {
                        modifiedPlaylist = true;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getItemUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getItemUri(position), 0);
                        modifiedPlaylist = true;
                    }
                    if (modifiedPlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes the file directly; otherwise the
                            // DELETE action is sent to start the service.
                            cacheService.deleteFile(selectedItem.uri);
                        } else {
                            Intent svc = new Intent("com.synobex.order.quotes.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.synobex.order.quotes.extra.FROM_URI", selectedItem.uri);
                            startService(svc);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1587038842_47039eeac7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * goto_current_track is visible only when the service holds this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean gotoEnabled = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoEnabled = isPlaying && currentIndex != -1;
            }
            gotoItem.setVisible(gotoEnabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When share is visible it is forced onto the toolbar with its icon; otherwise it is
        // removed from the inflated menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only when refreshNeeded is set. A spinner asked for earlier,
        // while the item did not exist, starts now; without the item refreshMenuItem is null, so
        // later spinner calls only record progressPending.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Stops any info fetch, so its listener does not post into a destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The item whose info is being fetched; it is saved as "GettingTrackInfo" so the fetch is
     * noted across recreation.
     */
    AudioItem pendingItem;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Anything left unprocessed goes to the superclass at the end.
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // The repeat entries need a playlist; without one the item is passed on to the
                // superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                processed = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                processed = false;
            }
            break;
            case R.id.goto_current_track: {
                boolean validCurrentTrack = false;
                int currentIndex = -1;
                // Same test as onPrepareOptionsMenu; if it fails a toast explains, otherwise the
                // episode screen opens on the current index.
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                    validCurrentTrack =
                            isPlaying &&
                                    currentIndex != -1;
                }
                if (!validCurrentTrack) {
                    Toast msg = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    msg.show();
                } else {
                    Intent episodeIntent = new Intent(this, Podcast_1587038842_47039eeac7_Episode.class);
                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast_1587038842_47039eeac7_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(episodeIntent);
                }
            }
            break;
            case R.id.share: {
                String itemTitle = "";
                // An active track is shared as its now-playing text plus its uri, and text equal
                // to the no_track string is skipped. Without an active track the playlist's
                // current item label is used, and the activity name is the last fallback.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        itemTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem loadedItem = audioService.getCurrentItem();
                    if (loadedItem != null) {
                        if (itemTitle.length() > 0) {
                            itemTitle = itemTitle + " ";
                        }
                        itemTitle = itemTitle + loadedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    itemTitle = buildTrackLabel(playlist.getCurrentItem());
                }
                if (itemTitle.length() == 0) {
                    itemTitle = getString(R.string.listening_to,
                            ThemeHelper.getActivityName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                startActivity(shareIntent);
            }
            break;
            case R.id.preferences: {
                Intent prefs = new Intent(this, PodcastPreferences.class);
                startActivity(prefs);
            }
            break;
            case R.id.refresh: {
                // The scroll position is saved first, so refreshAdapter restores the same spot
                // after the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1587038842_47039eeac7");
                Analytics.logSecondaryEvent("Podcast", "Refresh", null);
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(svc);
                }
            }
            break;
            default:
                processed = false;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }
    /**
     * showDialog calls this every time before showing, so the info dialog is refilled from the
     * info fields. For the progress dialog, this is where the info fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Without an open info state or an inflated view the case breaks out; otherwise it
                // fills the dialog and returns.
                if (showingTrackInfo && infoView != null) {
                    TextView tv = (TextView)infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        String title = getString(R.string.track_has_no_title);
                        if (infoTitle != null && infoTitle.length() > 0) {
                            title = infoTitle;
                        }
                        tv.setText(title);
                    }
                    View artistTitle = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when its text is
                    // non-empty and hidden together otherwise. Artist, album and year follow the
                    // same pattern.
                    boolean hasArtistData =
                            infoArtist != null && infoArtist.length() > 0;
                    if (hasArtistData) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumTitle = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                    boolean hasAlbumData =
                            infoAlbum != null && infoAlbum.length() > 0;
                    if (hasAlbumData) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearTitle = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                    boolean hasYearData =
                            infoYear != null && infoYear.length() > 0;
                    if (hasYearData) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastTitle = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView)infoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcastData =
                            infoShoutcast != null && infoShoutcast.length() > 0;
                    if (hasShoutcastData) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionTitle = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView)infoView.findViewById(R.id.description_text);
                    boolean hasDescription =
                            infoDescription != null && infoDescription.length() > 0;
                    if (hasDescription) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; an immediate scrollTo could be clamped against the old height.
                            final ScrollView scrollView =
                                    (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
            }
            break;

            case DIALOG_PROGRESS: {
                // A live stream gets the remote info task unless its uri matches lastBadHtml, in
                // which case the dialog shows with empty info. Assets get the asset task, and
                // anything else gets the HTTP task.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNotLastBadHtml(item.uri)) {
                            pendingItem = item;
                            HttpTrackInfoTask.TaskListener listener = new HttpTrackInfoTask.TaskListener() {
                                @Override
                                public void taskStarted() {
                                }

                                @Override
                                public void taskFinished(ShoutcastInfo result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        return;
                    }

                    pendingItem = item;
                    HttpTrackInfoTask.TaskListener listener = new HttpTrackInfoTask.TaskListener() {
                        @Override
                        public void taskStarted() {
                        }

                        @Override
                        public void taskFinished(ShoutcastInfo result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetUri = item.uri;
                            String assetFolder = playlist.folder;
                            // Example: folder "podcast" and uri "ep1.mp3" give "podcast/ep1.mp3";
                            // a null or empty folder uses the uri alone.
                            String fullAsset = assetUri;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fullAsset = assetFolder + "/" + assetUri;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(fullAsset);
                            assetTask.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        infoTitle = item.title;
                                        infoShoutcast = "";
                                        infoArtist = "";
                                        infoAlbum = "";
                                        infoYear = "";
                                        infoDescription = item.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
                    trackInfoTask = httpTask;
                    httpTask.execute(item.uri);
                    return;
                }

                // Reached only when there is no pending item: the progress dialog is removed on
                // the next main-thread turn and the event is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                Analytics.logSecondaryEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }
    /**
     * Called once per dialog id until removeDialog destroys the dialog. The info layout is kept in
     * infoView, so onPrepareDialog and onSaveInstanceState can reach its views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retDialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                retDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.
                                        OnClickListener() {

                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // Closing the info dialog by OK or by cancelling clears
                                        // showingTrackInfo, so it is not reopened after
                                        // recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.
                                OnCancelListener() {

                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;
            }

            case DIALOG_PROGRESS: {
                ProgressDialog dialog =
                        new ProgressDialog(this);
                retDialog = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default: {
                retDialog = super.onCreateDialog(id);
            }
            break;
        }

        return retDialog;
    }

    private View infoView;
    /**
     * The scroll position is saved on every pause, so refreshAdapter can restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Returning to an expandable list rechecks the manager: an EXPANDED status expands again, and
     * a SAVED status reloads a copy up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resumeAds();
            PlaylistStatus status =
                    Podcast_1587038842_47039eeac7_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * The keys match the ones onCreate reads. The scroll offset is taken from the live view only
     * while the info dialog is shown, and otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View v = infoView.findViewById(R.id.scrollview);
                if (v != null) {
                    infoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the audio service and starts and binds the cache service unless a bind is done or in
     * progress, then registers each receiver once. The null checks keep a second onStart without
     * an onStop from registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayMode(this);
        if (!audioBound && !audioConnecting) {
            audioConnecting = true;
            Intent serviceIntent = new Intent("com.synobex.order.quotes.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.synobex.order.quotes.extra.PLAYER_TYPE", 2);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            Intent serviceIntent = new Intent("com.synobex.order.quotes.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it stays running after onStop
            // unbinds it.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1587038842_47039eeac7_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.DELETED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.LOADED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.synobex.order.quotes.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.synobex.order.quotes.broadcast.STATE_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.POSITION_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.TRACK_CHANGED");
            filter.addAction("com.synobex.order.quotes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.synobex.order.quotes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.synobex.order.quotes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }
    /**
     * The order matters. The playlist is saved while it is still current. The sync task is
     * cancelled; it works on the cacheService it took at its start, not on the field cleared
     * here. The adapter lets go of the cache manager before the service reference goes away.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding it.
        if (playlistExpandable &&
                !Podcast_1587038842_47039eeac7_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioConnecting) {
            unbindService(audioConnection);
            audioBound = false;
            audioConnecting = false;
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }

        // The save request is made while cacheService is still set, before the unbind clears it.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound || cacheConnecting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped; they are looked up again when needed.
        titleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        // A swatch of -1 leaves the toolbar colour as it was.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Code 50 is the write-settings round trip. Access still denied clears the pending
                // request; access granted continues to the storage permission step with the stored
                // type and index.
                if (!canWriteSettings()) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                } else if (pendingRingtoneType != -1 &&
                        pendingTrackIndex != -1) {
                    saveWithStoragePermission(pendingRingtoneType,
                            pendingTrackIndex);
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types used in saveWithStoragePermission. Whatever
        // the outcome or code, the pending values are cleared afterwards.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so access is assumed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio; only PHONE_TYPE_NONE blocks
        // setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * If the refresh item does not exist yet, the request is remembered in progressPending for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }
    private boolean isPlaylistPlaying() {
        // True when the service holds this same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
    /**
     * Publishes the playlist through the manager's static current playlist and then asks it to
     * save under the listing name; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.synobex.order.quotes.Podcast_1587038842_47039eeac7.PlaylistManager.action.SAVE",
                null, this, Podcast_1587038842_47039eeac7_PlaylistManager.class);
        saveIntent.putExtra("com.synobex.order.quotes.PlaylistManager.extra.FILENAME", LISTING_FILENAME);
        Podcast_1587038842_47039eeac7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Brings the cache records in line with the files actually on disk, and with what the audio
     * service is doing. It runs off the UI thread and reads the activity's playlist, cacheService
     * and audioService fields once, at its start, since the UI thread replaces or clears them
     * meanwhile. A true result means at least one record changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified = false;
            Playlist playlist = Podcast_1587038842_47039eeac7.this.playlist;
            AudioCacheService cacheService = Podcast_1587038842_47039eeac7.this.cacheService;
            AudioService audioService = Podcast_1587038842_47039eeac7.this.audioService;

            // Nothing is reconciled unless both a playlist and a cache service exist; the task
            // then reports no change.
            if (playlist == null || cacheService == null) {
                return modified;
            }

            boolean storageIsAvailable = StorageUtils.isStorageAvailable();
            boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

            if (audioService != null) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // For another list an empty item stands in, so no row matches as playing.
                AudioItem serviceItem = isThisPlaylist ? audioService.getCurrentItem()
                        : AudioItem.empty();
                int size = playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem playlistItem = playlist.getItem(i);
                    if (playlistItem == null) {
                        continue;
                    }

                    String fromUri = playlistItem.uri;
                    boolean playlistItemPlaying =
                            playlistItem.isSameItem(serviceItem);

                    // A record marked downloaded whose file is gone is uncached. A record not
                    // marked but with status DOWNLOADED is checked on disk and marked cached, or
                    // reset to NONE; both of those count as a change.
                    if (cacheService.containsItem(fromUri)) {
                        CacheItem cacheItem = cacheService.getItem(fromUri);
                        if (cacheItem.downloaded) {
                            boolean fileOnDisk = false;
                            if (storageIsAvailable && cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String filePath =
                                        cacheService.getFilePath(fromUri);
                                File file = new File(filePath);
                                fileOnDisk = file.exists();
                            }
                            if (!fileOnDisk) {
                                cacheService.setCached(fromUri, false);
                                modified = true;
                            }
                        } else {
                            if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileOnDisk = false;
                                if (storageIsAvailable && cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath =
                                            cacheService.getFilePath(fromUri);
                                    File file = new File(filePath);
                                    fileOnDisk = file.exists();
                                }
                                if (fileOnDisk) {
                                    cacheService.setCached(fromUri, true);
                                } else {
                                    cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }

                        CacheItem.CacheState state = cacheItem.status;

                        // With auto-download on, queued downloadable non-live items are started
                        // here.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (playlistItem.isDownloadable() &&
                                    !playlistItem.trackType.isLiveStream()) {
                                cacheService.downloadAutoplay(playlistItem.uri, false);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            if (!isThisPlaylist || !playlistItemPlaying) {
                                cacheService.setStatus(fromUri,
                                        CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }

                    // Only the current item of this list in the service gets its live state
                    // written below.
                    if (!isThisPlaylist || !playlistItemPlaying) {
                        continue;
                    }

                    CacheItem.CacheState state;
                    // Playing and streaming gives STREAMING, playing otherwise gives PLAYING, and
                    // paused gives PAUSED; any other service state leaves the record alone.
                    if (audioService.isPlaying()) {
                        if (audioService.isStreaming()) {
                            state = CacheItem.CacheState.STREAMING;
                        } else {
                            state = CacheItem.CacheState.PLAYING;
                        }
                    } else if (audioService.isPaused()) {
                        state = CacheItem.CacheState.PAUSED;
                    } else {
                        continue;
                    }

                    cacheService.setStatus(fromUri, state);
                    modified = true;
                }
            } else {
                // Without an audio service only the disk check runs; items whose record already
                // matches the disk skip the change flag.
                int size = playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem playlistItem = playlist.getItem(i);
                    if (playlistItem == null) {
                        continue;
                    }

                    String fromUri = playlistItem.uri;
                    if (!cacheService.containsItem(fromUri)) {
                        continue;
                    }

                    CacheItem cacheItem = cacheService.getItem(fromUri);
                    if (cacheItem.downloaded) {
                        boolean fileOnDisk = false;
                        if (storageIsAvailable && cacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                            String filePath = cacheService.getFilePath(fromUri);
                            File file = new File(filePath);
                            fileOnDisk = file.exists();
                        }
                        if (!fileOnDisk) {
                            cacheService.setCached(fromUri, false);
                        } else {
                            continue;
                        }
                    } else {
                        if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        }
                        boolean fileOnDisk = false;
                        if (storageIsAvailable && cacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                            String filePath = cacheService.getFilePath(fromUri);
                            File file = new File(filePath);
                            fileOnDisk = file.exists();
                        }
                        if (fileOnDisk) {
                            cacheService.setCached(fromUri, true);
                        } else {
                            cacheService.setStatus(fromUri,
                                    CacheItem.CacheState.NONE);
                        }
                    }
                    modified = true;
                }
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task does not touch the view; a true result redraws every row.
            if (isCancelled()) {
                return;
            }

            if (result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
