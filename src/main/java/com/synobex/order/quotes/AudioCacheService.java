/*
 * Keeps an in-memory map of cached audio items keyed by source URI and hands file work to other
 * services: FileDownloader fetches audio, AudioCacheLoader and AudioCacheSaver read and write
 * cache files, and AudioCacheUpdater records downloads in a cache file that is not current. Four
 * inner receivers turn those services' local broadcasts into map updates and into this service's
 * own BroadcastNotification actions. A static registry ties cache file names to maps, so
 * selectFile reuses a registered map or registers a blank one and loads it. A counter keeps the
 * service in the foreground while downloads run and saves changed data when it reaches zero.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
    /**
     * Size given to every AudioCacheMap this service builds: in the field initializer, in onCreate
     * and in switchCurrent.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so it outlives any one service instance and is shared by all of them; created lazily
     * by registerCache and keyed by cache file name. registerCache publishes maps into it from
     * selectFile, switchCurrent, startSaver and the loader receiver, and the loader receiver
     * removes a file's entry once that file has been merged into the current map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name of the cache file the map in cache belongs to. An empty value means no file has been
     * chosen yet; selectFile then merges the current map into the selected one instead of saving
     * it, and save and load requests without a name fall back on this value.
     */
    private String currentFilename = "";
    /**
     * Name of the load started by loadCache and not yet finished; a second loadCache for the same
     * name is skipped. Null until onCreate sets it empty. Starting a load for another name
     * overwrites it, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches act
     * only when the broadcast's name matches it.
     */
    private String loadingFilename;
    /**
     * Name of the save started by startSaver and not yet answered; startSaver skips a second save
     * for the same name, and the saver receiver acts only on broadcasts whose name matches,
     * clearing it afterwards.
     */
    private String savingFilename;
    /**
     * A load waiting for the running save; the saver receiver starts loadCache for it once that
     * save reports SAVED, CANCELLED or ERROR, then clears it. loadCache and the LOADED branch also
     * clear it when its file is loaded.
     */
    private String queuedFilename = "";

    // Count of foreground requests; the service leaves the foreground when it drops to zero.
    private int activeDownloads;
    /**
     * Time of the last status change or merge; hasChangesSinceSave compares it with lastSaveTime.
     * Both start at zero, so a fresh instance reports no changes.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED, set by the saver receiver.
     */
    private long lastSaveTime;
    /**
     * Set when startSaver launches a save, and copied into lastSaveTime only when that save
     * succeeds.
     */
    private long saveStartTime;
    /**
     * URIs whose downloads this instance started or saw reported as DOWNLOADING. Kept null rather
     * than empty: every removal sets it null once it empties, so isPending and the removal code
     * check for null first. downloadFile returns early for a URI in this set.
     */
    private Set<String> pendingDownloads;

    /**
     * One id for both startForeground and the progress updates, so each progress notify replaces
     * the foreground notification rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Channel registered in onCreate on API 26 and later and used by the notification builder.
     */
    private static final String CHANNEL_ID = "audio_cache";

    private NotificationManager notificationManager;
    /**
     * Built once and reused; setContentText and setProgress change the shared builder, so a
     * progress bar set by a progress event stays on later builds until setProgress is called
     * again.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver is created and registered with localBroadcaster in onCreate only while its
     * field is null, then unregistered and set null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Sent when a load or save of a cache file is cancelled; carries the cache file name, not a
     * URI.
     */
    final void broadcastCancelled(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BroadcastNotification.ACTION_CANCELLED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(BroadcastNotification.EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Sent by downloadFile when the file already exists and no download is started.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(AudioCacheService.BroadcastNotification.ALREADY_IN_CACHE);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(BroadcastNotification.EXTRA_FROM_URI, fromUri);
        statusIntent.putExtra(BroadcastNotification.EXTRA_TO_PATH, path);
        localBroadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Shared by deleteFile's callback and by deleteListener, which reports removals made by the
     * map itself.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(AudioCacheService.BroadcastNotification.ACTION_DELETED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(AudioCacheService.BroadcastNotification.EXTRA_FROM_URI, fromUri);
        statusIntent.putExtra(AudioCacheService.BroadcastNotification.EXTRA_TO_PATH, path);
        localBroadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Sent for finished downloads, both for the current cache file and, after AudioCacheUpdater
     * has recorded them, for other cache files.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(AudioCacheService.BroadcastNotification.ACTION_DOWNLOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(AudioCacheService.BroadcastNotification.EXTRA_FROM_URI, fromUri);
        statusIntent.putExtra(AudioCacheService.BroadcastNotification.EXTRA_TO_PATH, toPath);
        localBroadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Carries no URI or file name, so receivers cannot tell which item failed; used for failed
     * loads and saves and for downloader errors that came without a message.
     */
    final void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BroadcastNotification.ACTION_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(BroadcastNotification.EXTRA_FILE, "");
        localBroadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Same action as broadcastError, but the URI goes in EXTRA_FILE, not EXTRA_FROM_URI, next to
     * the message.
     */
    final void broadcastErrorMessage(String fromUri, String error) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BroadcastNotification.ACTION_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(BroadcastNotification.EXTRA_ERROR_MESSAGE, error);
        statusIntent.putExtra(BroadcastNotification.EXTRA_FILE, fromUri);
        localBroadcaster.sendBroadcast(statusIntent);
    }

    // Notifies observers that a cache file was loaded.
    final void broadcastLoaded(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BroadcastNotification.ACTION_LOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(BroadcastNotification.EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Checks presence in the map, not the cached flag that isCached reads. cache is null only
     * after onDestroy; from then on this returns false.
     */
    public final boolean containsItem(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }

        return false;
    }

    /**
     * Returns true once the request is accepted, before anything is deleted; the outcome arrives
     * later as broadcastDeleted or broadcastErrorMessage. It needs a map, a non-empty URI,
     * available external storage and an item flagged as cached, and returns false otherwise.
     */
    public final boolean deleteFile(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isExternalStorageAvailable()
                && cache.isCached(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                // Starts file deletion asynchronously.
                if (new File(path).exists()) {
                    // Deletion runs in FileDeleteTask; the callback below updates the map and
                    // reports the result once it has finished.
                    FileDeleteTask deleteTask =
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onFinished(boolean deleted) {
                                    if (deleted) {
                                        // Clears the cached flag and resets the status to READY
                                        // before broadcasting, so observers reacting to
                                        // ACTION_DELETED find the item no longer cached.
                                        cache.setCached(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the flags are reset at once and no
                    // ACTION_DELETED is sent.
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }

            // True here even when no path was stored and nothing happened.
            return true;
        }

        return false;
    }

    /**
     * Passes no PendingIntent, and the receivers in this class send an autoplay intent only when
     * one is present.
     */
    public final boolean downloadAutoplay(String fromUri, boolean autoplay) {
        return downloadFile(fromUri, false, autoplay, null);
    }

    /**
     * Downloads multimedia file of the given any cached URI.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true before the foreground count is touched, so repeated
        // requests for one download add nothing to activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }

        // Enters the foreground before any check below, with empty content text. Progress events
        // fill in the file name later; a request that starts no download leaves it again.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // Null or empty URIs, or a destroyed service, skip to the end, which gives back the
        // foreground count and returns false.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a cached item whose file still exists needs no download: status
            // goes to READY, ALREADY_IN_CACHE is sent and the count taken above is released. If
            // the file has vanished, the download goes ahead.
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getFilePath(fromUri);
                if (new File(path).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    stopForegroundNotification();
                    return true;
                }
            }

            // Without external storage the request falls through to the end and returns false.
            if (StorageUtils.isExternalStorageAvailable()) {
                // QUEUED is set before the downloader starts, so cancelDownload can already cancel
                // the request.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory if needed; the result of mkdirs is not checked.
                File saveDir = new File(cache.getDirectory());
                saveDir.mkdirs();

                // The file name is stored in the map first, because getFilePath below builds the
                // target path from it.
                String filename = cache.createFilename(fromUri);
                cache.setFilename(fromUri, filename);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra(AudioCacheService.BroadcastNotification.EXTRA_FROM_URI, fromUri);
                downloaderIntent.putExtra(BroadcastNotification.EXTRA_TO_PATH, cache.getFilePath(fromUri));
                downloaderIntent.putExtra(BroadcastNotification.EXTRA_ACCEPT_HEADER, "audio/*");
                downloaderIntent.putExtra(BroadcastNotification.EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the cache file current now. FileDownloaderReceiver reads
                // this extra from the downloader's broadcasts; if the user has switched files by
                // then, the result is forwarded to AudioCacheUpdater for the file named here.
                downloaderIntent.putExtra(AudioCacheService.BroadcastNotification.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                // Time of the request; cancel requests carry one as well.
                downloaderIntent.putExtra(BroadcastNotification.EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloaderIntent.putExtra(BroadcastNotification.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                downloaderIntent.putExtra(BroadcastNotification.EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra(BroadcastNotification.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        unacceptableMimeTypes);

                // Starts downloading audio file.
                startService(downloaderIntent);
                // Marks the URI pending after the start, so later requests return early and the
                // finish, cancel and error events release this request's foreground count.
                trackDownload(fromUri);
                return true;
            }
        }

        // Reached when the URI is empty, the service is destroyed or storage is missing; gives
        // back the count taken at the start.
        stopForegroundNotification();
        return false;
    }

    /**
     * Cancels a queued or running download for the given cached URI.
     */
    public final void cancelDownload(String fromUri) {
        // Only a QUEUED or DOWNLOADING item gets a cancel request; the map, the pending set and
        // the foreground count change later, when the downloader broadcasts CANCELLED.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(BroadcastNotification.EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra(BroadcastNotification.EXTRA_TIMESTAMP, System.currentTimeMillis());
                // Sends the current cache file name, matching the extra downloadFile attaches to
                // its requests.
                cancelIntent.putExtra(BroadcastNotification.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns cached item for the given any cached URI.
     */
    public final CacheItem getItem(String fromUri) {
        // cache is null only after onDestroy; each of the delegating getters here then returns a
        // neutral value instead.
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Returns local path for the given any cached URI on success or empty string on failure.
     */
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Returns the file name for the given any cached URI, or empty string when there is no cache.
     */
    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Gets the download status for the given any cached URI.
     */
    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Gets the directory of the current cache map.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Returns flag indicating whether item is cached locally.
     */
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        } else {
            return false;
        }
    }

    /**
     * Null-safe: false when nothing is pending or the URI is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns the cache map registered for the given filename, or null.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Null for a null or empty name and before anything has been registered; otherwise the map
        // last registered under that name.
        return filename != null && filename.length() > 0 && cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    /**
     * Loads cache map data, replacing current cache map, for the given filename.
     */
    public final void selectFile(String filename) {
        // The name must not be null; an empty name does nothing. The current name returns at once;
        // with no current name yet, switchCurrent merges the current map into the selected file's
        // registered map; otherwise the current map is registered and saved under its own name
        // before switching without a merge. After onDestroy the switch happens directly.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    // No need to trigger another load request.
                    return;
                }

                // E.g. downloads made before any file is chosen live in the initial map;
                // selectFile("a") merges them into the map registered as "a", or, when "a" has
                // none, replaces them with a blank map that is then loaded.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCurrent(filename, true);
                    return;
                }

                // Registers and saves the current cache before switching to the new filename.
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }

            // Also reached when cache is null, that is after onDestroy.
            switchCurrent(filename, false);
        }
    }

    /**
     * Starts loading the cache map stored in the given file.
     */
    final void loadCache(String filename) {
        // Skips null or empty names and a repeat of the load already running; a different name
        // replaces loadingFilename, so late broadcasts for the earlier load no longer match it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(BroadcastNotification.EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loaderIntent);

            // A queued load for this name is now running, so the saver receiver must not start it
            // again.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a fresh LocalBinder around this instance.
        return new LocalBinder<>(this);
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: every broadcast method, statusListener and the receiver registrations
        // below use localBroadcaster.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from API 26 on; below it NotificationCompat ignores the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so this only covers a null cache or the
        // shared AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(),
                    deleteListener);
        }

        // Monitors status changes.
        cache.statusListener = statusListener;

        // Handles notifications for downloaded file.
        if (downloaderReceiver == null) {
            // One filter takes all five downloader actions; FileDownloaderReceiver sorts them by
            // action.
            IntentFilter downloaderFilter =
                    new IntentFilter(FileDownloader.BROADCAST_ACTION_DOWNLOADED);
            downloaderFilter.addAction(FileDownloader.BROADCAST_ACTION_DOWNLOADING);
            downloaderFilter.addAction(FileDownloader.BROADCAST_ACTION_PROGRESS);
            downloaderFilter.addAction(FileDownloader.BROADCAST_ACTION_CANCELLED);
            downloaderFilter.addAction(FileDownloader.BROADCAST_ACTION_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Handles notifications for saved cache.
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.synobex.order.quotes.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.synobex.order.quotes.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.synobex.order.quotes.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                // Replaces the initial null with empty, matching what the saver receiver stores
                // after each save ends.
                savingFilename = "";
            }
        }

        // Handles notifications for loaded cache.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.synobex.order.quotes.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.synobex.order.quotes.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.synobex.order.quotes.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.synobex.order.quotes.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // Same for loads; loadCache compares new requests against this value.
                loadingFilename = "";
            }
        }

        // Handles notifications for updated cache files.
        if (updaterReceiver == null) {
            // Updater results arrive for downloads that finished after the user switched to
            // another cache file; FileDownloaderReceiver sends those requests.
            IntentFilter updaterFilter =
                    new IntentFilter("com.synobex.order.quotes.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.synobex.order.quotes.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.synobex.order.quotes.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        // Receivers go first, so the saver started by saveCacheIfChanged below reports to no
        // receiver of this instance and lastSaveTime is not advanced by it.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves cache.
        saveCacheIfChanged();

        // The map may stay reachable through cacheRegistry, so its listeners are cut to keep it
        // from calling into this destroyed instance.
        if (cache != null) {
            // Don't allow broadcast of cache status.
            cache.statusListener = null;

            // Don't allow broadcast of cache removal.
            cache.removeListener = null;
        }

        // Allows garbage collection of map data.
        cache = null;
        super.onDestroy();
    }

    /**
     * This is called if the service is currently running and the system has decided that it needs to be shutdown to
     * reclaim memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called by the system every time a client starts the service by calling android.content.Context#startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, since action.equals is called directly.
        String action = intent.getAction();

        // Starting the service with this action only keeps it alive; nothing else happens.
        if (action.equals(ACTION_START)) {
            // Nothing to do for this call.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // If no name is given and none is current, the null or empty name reaches startSaver,
            // which ignores it.
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename == null || filename.length() == 0) {
                // Falls back on current filename when none set in extras.
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED, as sent by requestSaveCache, saving happens only when
            // hasChangesSinceSave is true; a freshly created instance has both times at zero and
            // saves nothing.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangesSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename == null || filename.length() == 0) {
                // Falls back on current filename when none set in extras.
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // loadCache ignores an empty name and a load already running for the same name.
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do for this action.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Maps the request extras onto downloadFile; a missing autoplay PendingIntent comes
            // through as null.
            downloadFile(intent.getStringExtra(BroadcastNotification.EXTRA_FROM_URI),
                    intent.getBooleanExtra(BroadcastNotification.EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(BroadcastNotification.EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(BroadcastNotification.EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            // deleteFile ignores a missing URI and returns false.
            deleteFile(intent.getStringExtra(BroadcastNotification.EXTRA_FROM_URI));
        }

        // The system does not recreate the service after killing it; requests must be sent again.
        return Service.START_NOT_STICKY;
    }

    /**
     * This is called if the service is currently running and the user has removed a task that comes from the service's
     * application.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Called when all clients have disconnected from a particular interface published by the service. Returns true if
     * you would like to have the service's onRebind(Intent) method later called when new clients bind to it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Loads another cache file to merge it into the current cache and delete it, unless it is known to be missing.
     */
    public final void preloadFile(String filenameOther) {
        // filenameOther must not be null. The flag read below is set by markNotFound after a merge
        // load reported FILE_NOT_FOUND or a merge has completed, so known-missing or already
        // merged files are not loaded again.
        if (filenameOther.length() > 0) {
            boolean notFound = false;

            if (filenameOther.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                        MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(NOTFOUND_PREFIX + filenameOther,
                            false);
                }
            }

            // The current file is never merged into itself. Unlike loadCache, this does not set
            // loadingFilename, so the loader receiver tells these loads apart by the
            // MERGE_AND_DELETE extra.
            if (!notFound && !filenameOther.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(BroadcastNotification.EXTRA_FILENAME, filenameOther);
                // Makes the loader receiver combine the loaded map with the current one and delete
                // the file instead of switching to it.
                loaderIntent.putExtra(BroadcastNotification.EXTRA_MERGE_AND_DELETE, true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Sets the priority level any cached file.
     */
    public final void setPriority(String fromUri, int priority) {
        if (cache != null) {
            cache.setPriority(fromUri, priority);
        }
    }

    /**
     * Sets priority and download status for the given any cached URI.
     */
    public final void setPriorityAndStatus(String fromUri, int priority, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setPriorityAndStatus(fromUri, priority, status);
        }
    }

    /**
     * Sets the download status for the given any cached URI.
     */
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final int getPriority(String fromUri) {
        if (cache != null) {
            return cache.getPriority(fromUri);
        } else {
            // -1 is returned for every URI once the service is destroyed.
            return -1;
        }
    }

    // Saves the current cache under the given filename.
    private void saveCache(String filename) {
        // startSaver also registers the current map under this name, so afterwards
        // getCacheMap(filename) returns the current map.
        startSaver(filename, cache);
    }

    private void saveCacheIfChanged() {
        // Saves under currentFilename; with no file selected, startSaver ignores the empty name
        // and the change stays pending.
        if (hasChangesSinceSave()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Sets the cached flag for the given cached URI.
     */
    public final void setCached(String fromUri, boolean cached) {
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    private void trackDownload(String fromUri) {
        // Created lazily and set back to null whenever it empties; adding a URI already present
        // changes nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Each call adds one to the count, and one decrement per finished tracked download, or per
     * request that started none, balances it.
     */
    private void startForegroundNotification(Notification notification) {
        // E.g. two requests raise the count to 2; when the first download finishes it drops to 1
        // and the service stays in the foreground, and only the second finish takes it to 0 and
        // out. A repeat startForeground call with the same id updates the shown notification.
        ++activeDownloads;

        // Keeps the service in the foreground while downloads run.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Releases the count of a download request that started no download, and leaves the
     * foreground when none is left.
     */
    private void stopForegroundNotification() {
        // Clamped at zero so a surplus decrement cannot leave the count negative. At zero, changes
        // are saved before stopForeground(true) removes the notification.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Null or empty names and a missing map are ignored, as is a second save of the name
        // already being saved.
        if (filename != null && filename.length() > 0) {
            // Skips a save already running for the same filename.
            if (map != null && !filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the file name; the map is published in
                // cacheRegistry under that name just before.
                registerCache(filename, map);
                saverIntent.putExtra(BroadcastNotification.EXTRA_FILENAME, filename);
                savingFilename = filename;
                // Recorded so the saver receiver can move lastSaveTime to this moment on SAVED,
                // not to the moment the answer arrives.
                saveStartTime = System.currentTimeMillis();
                // On API 26 and later the saver is started as a foreground service and must call
                // startForeground soon after; earlier versions get a plain startService.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Static so callers can trigger a save with or without a service instance: with one it saves
     * at once if changed, otherwise it starts the service with ACTION_SAVE_CACHE and
     * ONLY_IF_CHANGED, and that instance decides.
     */
    static void requestSaveCache(Context ctx, AudioCacheService service) {
        // Saves only when the cache changed since the last save.
        if (service != null) {
            service.saveCacheIfChanged();
        } else {
            // Asks the service to save when no instance is at hand.
            Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null, ctx.getApplicationContext(),
                    AudioCacheService.class);
            saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            ctx.startService(saveIntent);
        }
    }

    /**
     * Registers the given cache map for the given path or clears it if null is provided.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        // Null or empty names are ignored.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                // A null map removes the name, so getCacheMap returns null for it afterwards.
                if (map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    // Remembers that the given cache file does not exist.
    private static void markNotFound(Context context, String filename) {
        // apply writes in the background; preloadFile reads the flag from the same preferences
        // file.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the loader's results for two kinds of load: a plain load from loadCache, which makes
     * the loaded file current, and a merge-and-delete load from preloadFile, which folds the
     * loaded file into the current map, deletes it and marks it not found. It compares the
     * broadcast's name with currentFilename and loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.synobex.order.quotes.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filenameLoaded = intent.getStringExtra(BroadcastNotification.EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(BroadcastNotification.EXTRA_MERGE_AND_DELETE, false);
                boolean handled = false;

                if (filenameLoaded != null && filenameLoaded.length() > 0) {
                    if (mergeAndDelete) {
                        // The merge needs a map registered under the loaded file's name; if none
                        // is registered there, nothing is merged, the file is kept and no LOADED
                        // broadcast is sent.
                        if (filenameLoaded.length() > 0 && (!filenameLoaded.equals(currentFilename))) {
                            AudioCacheMap oldCache = getCacheMap(filenameLoaded);

                            if (oldCache != null) {
                                if (oldCache != null) {
                                    // The loaded map is about to become current, so it takes over
                                    // this service's listeners.
                                    oldCache.removeListener = deleteListener;
                                    oldCache.statusListener = statusListener;

                                    // Merges the current cache into the loaded one.
                                    if (oldCache != cache && cache != null) {
                                        oldCache.mergeFrom(cache);
                                    }

                                    // E.g. current file a, preloaded file b: b's map absorbs a's
                                    // entries and becomes cache, the registry maps a to it and
                                    // drops b, and b's file is deleted and marked not found.
                                    cache = oldCache;

                                    // Registers the merged cache under the current filename.
                                    registerCache(currentFilename, cache);
                                }

                                // Deletes the merged cache file.
                                File file = getFileStreamPath(filenameLoaded);
                                final String filePath = file.getAbsolutePath();
                                // The delete result is ignored; the file is marked not found below
                                // either way.
                                if (file.exists()) {
                                    FileDeleteTask deleteTask =
                                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onFinished(boolean deleted) {
                                                }
                                            });
                                    deleteTask.execute(filePath);
                                }

                                // Avoids redundant loads by marking file as not found.
                                markNotFound(AudioCacheService.this, filenameLoaded);

                                // Removes the loaded cache map from the registry after merging.
                                if (filenameLoaded != null && filenameLoaded.length() > 0) {
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(filenameLoaded);
                                    }
                                }

                                handled = true;
                            }
                        }

                        if (handled) {
                            // Marks the merged map as changed, so the next saveCacheIfChanged
                            // writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filenameLoaded);
                        }
                    } else {
                        // Accepted only while the loaded file is still the current one; a load
                        // finishing after the user switched elsewhere changes nothing here.
                        if (filenameLoaded.equals(currentFilename)) {
                            // Makes the loaded cache map current.
                            switchCurrent(filenameLoaded, true);

                            if (filenameLoaded.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            // Notifies observers that cache loaded.
                            broadcastLoaded(filenameLoaded);
                            // Clears the running load so a later loadCache for this name is no
                            // longer skipped.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Clears loadingFilename when loading in process.
                String filenameLoaded = intent.getStringExtra(BroadcastNotification.EXTRA_FILENAME);
                // Only the load this service is waiting for counts; merge loads do not set
                // loadingFilename.
                if (filenameLoaded != null && filenameLoaded.equals(loadingFilename)) {
                    broadcastCancelled(filenameLoaded);
                    loadingFilename = "";
                }
            } else if ("com.synobex.order.quotes.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filenameLoaded = intent.getStringExtra(BroadcastNotification.EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(BroadcastNotification.EXTRA_MERGE_AND_DELETE, false);

                // A missing file asked for by preloadFile is remembered, so later preloads skip
                // it; loadingFilename is left alone because merge loads do not set it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filenameLoaded);
                } else {
                    // Clears loadingFilename only when loading in process.
                    if (filenameLoaded != null && filenameLoaded.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Clears loadingFilename when loading in process.
                String filenameLoaded = intent.getStringExtra(BroadcastNotification.EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(BroadcastNotification.EXTRA_MERGE_AND_DELETE, false);

                // Errors of merge loads are dropped silently; the file stays unmarked and a later
                // preloadFile tries it again.
                if (!mergeAndDelete) {
                    if (filenameLoaded != null && filenameLoaded.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Matches each saver result to savingFilename, re-broadcasts it as this service's SAVED,
     * CANCELLED or ERROR, and then starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.synobex.order.quotes.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Clears savingFilename and broadcasts when filename matches.
                String filenameSaved =
                        intent.getStringExtra(BroadcastNotification.EXTRA_FILENAME);
                // Only the save this service is waiting for counts. lastSaveTime moves only on
                // SAVED, to the time that save started, so changes made while it ran still count,
                // and after CANCELLED or ERROR hasChangesSinceSave stays true and the next
                // saveCacheIfChanged retries.
                if (filenameSaved != null && filenameSaved.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;

                    // Re-sent under this service's own SAVED action with the same file name.
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(AudioCacheService.BroadcastNotification.SAVED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(AudioCacheService.BroadcastNotification.EXTRA_FILENAME, filenameSaved);
                    localBroadcaster.sendBroadcast(statusIntent);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Starts the load that was queued while saving.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Clears savingFilename when saving in process.
                String filenameSaved =
                        intent.getStringExtra(BroadcastNotification.EXTRA_FILENAME);
                if (filenameSaved != null && filenameSaved.equals(savingFilename)) {
                    broadcastCancelled(filenameSaved);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Starts the load that was queued while saving.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Clears savingFilename when saving in process.
                String filenameSaved =
                        intent.getStringExtra(BroadcastNotification.EXTRA_FILENAME);
                if (filenameSaved != null && filenameSaved.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Starts the load that was queued while saving.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's answers for downloads that belonged to another cache file; the
     * key and path extras are the ones FileDownloaderReceiver put into the updater request. On
     * SAVED it runs autoplay and reports the download; on every outcome a pending URI leaves the
     * set and releases its foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.synobex.order.quotes.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // EXTRA_KEY holds the source URI; an empty one is ignored.
                String keyUrl = intent.getStringExtra(BroadcastNotification.EXTRA_KEY);

                if (keyUrl != null && keyUrl.length() > 0) {
                    String path = intent.getStringExtra(BroadcastNotification.EXTRA_PATH);

                    // Plays file when it's downloaded.
                    boolean autoplay =
                            intent.getBooleanExtra(BroadcastNotification.EXTRA_AUTOPLAY, false);
                    // The autoplay flag and PendingIntent come back in the updater's broadcast;
                    // the updater request carried a copy of all the downloader's extras.
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(BroadcastNotification.EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exCancel) {
                                // Ignored: the autoplay target is gone.
                            }
                        }
                    }

                    // A pending URI still holds a foreground count, released here; for other URIs
                    // only the broadcast goes out.
                    if (isPending(keyUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(keyUrl);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(keyUrl, path);
                        // The same release as stopForegroundNotification, written out inline: at
                        // zero the changes are saved and the notification removed.
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcasts notification so others can react.
                        broadcastDownloaded(keyUrl, path);
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Stops tracking the download when it is pending.
                String keyUrl = intent.getStringExtra(BroadcastNotification.EXTRA_KEY);

                // Cancelled updates send no broadcast of their own; they only release a pending
                // download's count.
                if (keyUrl != null && keyUrl.length() > 0 && isPending(keyUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(keyUrl);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.synobex.order.quotes.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Stops tracking the download when it is pending.
                String keyUrl = intent.getStringExtra(BroadcastNotification.EXTRA_KEY);

                // Same release as for CANCELLED; no error broadcast is sent from here.
                if (keyUrl != null && keyUrl.length() > 0 && isPending(keyUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(keyUrl);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /* Receives status notifications from the file downloader. */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file the download was requested for, as attached by downloadFile; it
            // decides whether the result goes into the current map or to AudioCacheUpdater.
            String audioCacheFilename = intent.getStringExtra(BroadcastNotification.EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentFile = false;

            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) {
                isCurrentFile = true;
            }

            if (FileDownloader.BROADCAST_ACTION_DOWNLOADING.equals(action)) {
                String keyUrl = intent.getStringExtra(BroadcastNotification.EXTRA_FROM_URI);

                // Events for URIs neither tagged with the current file nor present in the map are
                // ignored.
                if (keyUrl != null && keyUrl.length() > 0 && (isCurrentFile || cache.contains(keyUrl))) {
                    String path = intent.getStringExtra(BroadcastNotification.EXTRA_TO_PATH);

                    cache.setStatus(keyUrl, CacheItem.CacheState.DOWNLOADING);
                    // Tracking the URI makes the later finish, cancel and error events treat it as
                    // pending.
                    trackDownload(keyUrl);

                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BroadcastNotification.ACTION_DOWNLOADING);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(BroadcastNotification.EXTRA_FROM_URI, keyUrl);
                    statusIntent.putExtra(BroadcastNotification.EXTRA_TO_PATH, path);
                    localBroadcaster.sendBroadcast(statusIntent);
                }
            }

            if (FileDownloader.BROADCAST_ACTION_DOWNLOADED.equals(action)) {
                String keyUrl = intent.getStringExtra(BroadcastNotification.EXTRA_FROM_URI);

                if (keyUrl != null && keyUrl.length() > 0) {
                    if (isCurrentFile || cache.contains(keyUrl)) {
                        String path = intent.getStringExtra(BroadcastNotification.EXTRA_TO_PATH);
                        cache.setCached(keyUrl, true);
                        cache.setStatus(keyUrl, CacheItem.CacheState.DOWNLOADED);

                        // Plays file when it's downloaded.
                        boolean autoplay = intent.getBooleanExtra(BroadcastNotification.EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(BroadcastNotification.EXTRA_AUTOPLAY_INTENT);

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exCancel) {
                                    // Ignored: the autoplay target is gone.
                                }
                            }
                        }

                        // Worked out before the URI leaves pendingDownloads below; afterwards
                        // isPending would be false and the count would not be released.
                        boolean removedActive =
                                (isCurrentFile || isPending(keyUrl));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(keyUrl);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(keyUrl, path);

                        // Current-file and pending downloads give back one foreground count; at
                        // zero the changes are saved and the notification removed.
                        if (removedActive) {
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For another cache file the download is also handed to AudioCacheUpdater so
                    // that file records it; this runs even when the current map held the URI and
                    // was updated above.
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra(BroadcastNotification.EXTRA_TO_PATH);

                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && keyUrl != null && !keyUrl.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            // Calls updater service to record the download in the other cache file.
                            Intent updaterIntent = new Intent("com.synobex.order.quotes.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every downloader extra, autoplay ones included, before
                                // the fields the updater keys on are set.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra(BroadcastNotification.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            updaterIntent.putExtra(BroadcastNotification.EXTRA_KEY, keyUrl);
                            updaterIntent.putExtra(BroadcastNotification.EXTRA_PATH, filePath);
                            // Started as a foreground service, in the same way as the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }
            } else if (FileDownloader.BROADCAST_ACTION_PROGRESS.equals(action)) {
                // Updates the progress notification.
                String keyUrl = intent.getStringExtra(BroadcastNotification.EXTRA_FROM_URI);

                if (keyUrl != null && keyUrl.length() > 0 && (isCurrentFile || cache.contains(keyUrl))) {
                    long progress = intent.getLongExtra(BroadcastNotification.EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(BroadcastNotification.EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(BroadcastNotification.EXTRA_TO_PATH);
                    // Takes the last path segment: "x/y/song.mp3" gives "song.mp3"; a backslash is
                    // searched only when there is no slash, and a path with neither is used whole.
                    // A missing path leaves the text empty.
                    String fileName = "";
                    {
                        if (path != null) {
                            int lastSlash = path.lastIndexOf('/');

                            if (lastSlash < 0) {
                                lastSlash = path.lastIndexOf('\\');
                            }

                            fileName =
                                    (lastSlash >= 0) ? path.substring(lastSlash + 1) : path;
                        }
                    }
                    // The byte counts are cast to int, so values above Integer.MAX_VALUE wrap
                    // around; missing extras give 0 for both. The shared builder keeps these
                    // values for later builds.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();
                    // Same id as the foreground notification, so this updates it in place.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            } else if (FileDownloader.BROADCAST_ACTION_CANCELLED.equals(action)) {
                String keyUrl = intent.getStringExtra(BroadcastNotification.EXTRA_FROM_URI);

                if (keyUrl != null && keyUrl.length() > 0 && (isCurrentFile || cache.contains(keyUrl))) {
                    // The item becomes CANCELLED whether or not this instance started the
                    // download.
                    cache.setStatus(keyUrl, CacheItem.CacheState.CANCELLED);

                    // Current-file and pending downloads give back their foreground count.
                    if (isCurrentFile || isPending(keyUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(keyUrl);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (FileDownloader.BROADCAST_ACTION_ERROR.equals(action)) {
                String keyUrl = intent.getStringExtra(BroadcastNotification.EXTRA_FROM_URI);

                if (keyUrl != null && keyUrl.length() > 0 && (isCurrentFile || cache.contains(keyUrl))) {
                    cache.setStatus(keyUrl, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra(BroadcastNotification.EXTRA_ERROR_MESSAGE);

                    // With a message, the URI goes out with it; without one, a bare ACTION_ERROR
                    // is sent.
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(keyUrl, error);
                    } else {
                        broadcastError();
                    }

                    // Same release of the foreground count as for a cancel.
                    if (isCurrentFile || isPending(keyUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(keyUrl);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Detects changed status since last save.
    private boolean hasChangesSinceSave() {
        // Strict comparison: equal times, such as both at zero, mean no changes. E.g. a save
        // started at 90 and a change at 100: SAVED sets lastSaveTime to 90, and 100 > 90 keeps the
        // change pending.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Gets generic notification builder when downloads are in progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built on first use and kept; ongoing and set to alert once, so later progress updates
        // make no new sound or vibration.
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Public actions for starting the service; onStartCommand dispatches on them.
     */
    public final static String ACTION_LOAD_CACHE =
            "com.synobex.order.quotes.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SAVE_CACHE =
            "com.synobex.order.quotes.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_SET_ITEM =
            "com.synobex.order.quotes.AudioCache.action.SET_ITEM";

    /**
     * Same string as BroadcastNotification.EXTRA_FILENAME, so either constant reads the name.
     */
    public final static String EXTRA_FILENAME = "com.synobex.order.quotes.extra.FILENAME";
    private static final String ACTION_START = "com.synobex.order.quotes.AudioCache.action.START";
    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.synobex.order.quotes.extra.ONLY_IF_CHANGED";

    /**
     * Preferences file holding the not-found flags written by markNotFound and read by
     * preloadFile.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    // Preference key prefix for cache files known to be missing.
    private static final String NOTFOUND_PREFIX = "notfound_";

    private static final String ACTION_DOWNLOAD =
            "com.synobex.order.quotes.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE =
            "com.synobex.order.quotes.AudioCache.action.DELETE";
    /**
     * Given to every map this service builds and to each map it makes current; sends
     * ACTION_DELETED or an error message for removals the map reports.
     */
    private final AudioCacheMap.RemoveListener deleteListener =
            new AudioCacheMap.RemoveListener() {
                @Override
                public final void onRemoved(String fromUri, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    private LocalBroadcastManager localBroadcaster;
    /**
     * Field initializers run in declaration order, so deleteListener, declared above, is already
     * set when this map is built; moved above it, the map would get null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    private CacheManager.StatusListener statusCallback;
    /**
     * Attached to each map that becomes current; every status change counts as an unsaved change
     * and is broadcast with the status name, which receivers can turn back with
     * CacheState.valueOf.
     */
    private final CacheManager.StatusListener statusListener = new CacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            // Marks the cache as changed.
            lastChangeTime = System.currentTimeMillis();

            // Broadcasts the status change.
            Intent statusIntent = new Intent();
            statusIntent.setAction(BroadcastNotification.ACTION_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(BroadcastNotification.EXTRA_STATUS, status.name());
            statusIntent.putExtra(BroadcastNotification.EXTRA_FILE, fromUri);
            localBroadcaster.sendBroadcast(statusIntent);

            if (statusCallback != null) {
                statusCallback.onStatusChanged(fromUri, status);
            }
        }
    };

    // Makes the cache registered for the given filename current, or a blank one that then gets loaded.
    private void switchCurrent(String filename, boolean mergeOld) {
        // Reuses the map registered for the name when there is one; otherwise registers a blank
        // map and starts its load.
        AudioCacheMap currentCache = getCacheMap(filename);

        if (currentCache == null) {
            // mergeOld has no effect on this branch.
            cache = new AudioCacheMap(defaultCacheSize(),
                    deleteListener);
            cache.statusListener = statusListener;

            // Registers blank cache for the filename.
            registerCache(filename, cache);

            // Loads full cache data in the background.
            loadCache(filename);
        } else {
            currentCache.removeListener = deleteListener;
            currentCache.statusListener = statusListener;

            if (mergeOld && cache != null && currentCache != cache) {
                // Merges the previous cache into the registered one.
                currentCache.mergeFrom(cache);
            }

            cache = currentCache;
        }

        // Set after loadCache has started; the LOADED broadcast is handled later on the main
        // thread, so the loader receiver's currentFilename check matches unless the user has
        // switched again.
        currentFilename = filename;
    }

    // Broadcast actions and extras of the cache service.
    public static final class BroadcastNotification {
        public final static String ACTION_CANCELLED =
                "com.synobex.order.quotes.AudioCache.broadcast.CANCELLED";
        public final static String ACTION_DELETED =
                "com.synobex.order.quotes.AudioCache.broadcast.DELETED";
        public final static String ACTION_DOWNLOADED =
                "com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADED";
        public final static String ACTION_DOWNLOADING =
                "com.synobex.order.quotes.AudioCache.broadcast.DOWNLOADING";
        public final static String ACTION_ERROR =
                "com.synobex.order.quotes.AudioCache.broadcast.ERROR";
        public final static String ACTION_LOADED =
                "com.synobex.order.quotes.AudioCache.broadcast.LOADED";
        public final static String ACTION_STATUS_CHANGE =
                "com.synobex.order.quotes.AudioCache.broadcast.STATUS_CHANGE";
        public final static String ALREADY_IN_CACHE =
                "com.synobex.order.quotes.AudioCache.broadcast.ALREADY_IN_CACHE";
        public final static String SAVED =
                "com.synobex.order.quotes.AudioCache.broadcast.SAVED";
        public final static String EXTRA_AUDIO_CACHE_FILENAME =
                "com.synobex.order.quotes.extra.AUDIO_CACHE_FILENAME";
        public final static String EXTRA_FILENAME =
                "com.synobex.order.quotes.extra.FILENAME";
        /**
         * Holds the source URI in status-change and error broadcasts.
         */
        public final static String EXTRA_FILE =
                "com.synobex.order.quotes.extra.FILE";
        public final static String EXTRA_FROM_URI =
                "com.synobex.order.quotes.extra.FROM_URI";
        public final static String EXTRA_STATUS =
                "com.synobex.order.quotes.extra.STATUS";
        public final static String EXTRA_TO_PATH =
                "com.synobex.order.quotes.extra.TO_PATH";
        public final static String EXTRA_ERROR_MESSAGE =
                "com.synobex.order.quotes.extra.ERROR_MESSAGE";
        public final static String EXTRA_ACCEPT_HEADER =
                "com.synobex.order.quotes.extra.ACCEPT_HEADER";
        public final static String EXTRA_AUTOPLAY =
                "com.synobex.order.quotes.extra.AUTOPLAY";
        public final static String EXTRA_AUTOPLAY_INTENT =
                "com.synobex.order.quotes.extra.AUTOPLAY_INTENT";
        public final static String EXTRA_TIMESTAMP =
                "com.synobex.order.quotes.extra.TIMESTAMP";
        public final static String EXTRA_OVERWRITE =
                "com.synobex.order.quotes.extra.OVERWRITE";
        public final static String EXTRA_UNACCEPTABLE_MIME_TYPES =
                "com.synobex.order.quotes.extra.UNACCEPTABLE_MIME_TYPES";
        public final static String EXTRA_MERGE_AND_DELETE =
                "com.synobex.order.quotes.extra.MERGE_AND_DELETE";
        /**
         * Source URI in updater requests and answers; EXTRA_PATH below carries the downloaded
         * file's path.
         */
        public final static String EXTRA_KEY =
                "com.synobex.order.quotes.extra.KEY";
        public final static String EXTRA_PATH =
                "com.synobex.order.quotes.extra.PATH";
        /**
         * Read as longs by the progress handler, with 0 when absent.
         */
        public final static String EXTRA_PROGRESS_BYTES =
                "com.synobex.order.quotes.extra.PROGRESS_BYTES";
        public final static String EXTRA_TOTAL_BYTES =
                "com.synobex.order.quotes.extra.TOTAL_BYTES";
    }
}
