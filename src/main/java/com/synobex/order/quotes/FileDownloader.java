package com.synobex.order.quotes;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService that downloads a file over HTTP(S) to a local path.
 */
public class FileDownloader extends IntentService {

    /**
     * Broadcast action for when a file is downloaded.
     * Result will be in extras {@link #BROADCAST_EXTRA_FROM_URI} and {@link #BROADCAST_EXTRA_TO_PATH}.
     */
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.synobex.order.quotes.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Broadcast action for when a file starts downloading.
     * Result will be in extras {@link #BROADCAST_EXTRA_FROM_URI} and {@link #BROADCAST_EXTRA_TO_PATH}.
     */
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.synobex.order.quotes.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Broadcast action for when an error occurred. See {@link #BROADCAST_EXTRA_ERROR_MESSAGE}
     */
    public static final String BROADCAST_ACTION_ERROR = "com.synobex.order.quotes.FileDownloader.broadcast.ERROR";
    /**
     * Broadcast action when a file is cancelled (from any cause)
     * Result will be in extra {@link #BROADCAST_EXTRA_FROM_URI}
     */
    public static final String BROADCAST_ACTION_CANCELLED = "com.synobex.order.quotes.FileDownloader.broadcast.CANCELLED";
    /**
     * Broadcast action for indicating the progress of a downloading file. Result will be in extras {@link #BROADCAST_EXTRA_PROGRESS_BYTES},
     * the number of bytes downloaded so far, and {@link #BROADCAST_EXTRA_TOTAL_BYTES}, the total number of bytes to download.
     */
    public static final String BROADCAST_ACTION_PROGRESS = "com.synobex.order.quotes.FileDownloader.broadcast.PROGRESS";
    /**
     * Broadcast extra: error message when an error broadcast is issued.
     * Current usage: see {@link #BROADCAST_ACTION_ERROR}.
     */
    public static final String BROADCAST_EXTRA_ERROR_MESSAGE = "com.synobex.order.quotes.extra.ERROR_MESSAGE";
    /**
     * Intent/broadcast extra: the HTTP(S) URI from which the file will be downloaded from or did download from.
     * Current usage: see {@link #BROADCAST_ACTION_DOWNLOADED}.
     */
    public static final String BROADCAST_EXTRA_FROM_URI = "com.synobex.order.quotes.extra.FROM_URI";
    /**
     * Broadcast extra: the destination path to which the file downloaded.
     * Current usage: see {@link #BROADCAST_ACTION_DOWNLOADED}.
     */
    public static final String BROADCAST_EXTRA_TO_PATH = "com.synobex.order.quotes.extra.TO_PATH";
    /**
     * Broadcast extra: the number of bytes downloaded of the currently-downloading file.
     * Current usage: see {@link #BROADCAST_ACTION_PROGRESS}.
     */
    public static final String BROADCAST_EXTRA_PROGRESS_BYTES = "com.synobex.order.quotes.extra.PROGRESS_BYTES";
    /**
     * Broadcast extra: the total number of bytes to download of the currently-downloading file.
     * Current usage: see {@link #BROADCAST_ACTION_PROGRESS}.
     */
    public static final String BROADCAST_EXTRA_TOTAL_BYTES = "com.synobex.order.quotes.extra.TOTAL_BYTES";
    /**
     * Internal action to cancelling the download.
     */
    public static final String ACTION_CANCEL = "com.synobex.order.quotes.FileDownloader.action.CANCEL";
    /**
     * Intent extra: the HTTP(S) URI from which the file will be downloaded from.
     * Current usage: see {@link #ACTION_CANCEL}.
     */
    public static final String EXTRA_FROM_URI = "com.synobex.order.quotes.extra.FROM_URI";
    /**
     * Intent extra: the accept HTTP header.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.synobex.order.quotes.extra.ACCEPT_HEADER";
    /**
     * Intent extra: list of unacceptable mime types as determined from the content-type HTTP header.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.synobex.order.quotes.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Intent extra: the destination path to which the file will be downloaded.
     */
    private static final String EXTRA_TO_PATH = "com.synobex.order.quotes.extra.TO_PATH";
    /**
     * Intent extra: whether or not to overwrite the destination file if it already exists.
     */
    private static final String EXTRA_OVERWRITE = "com.synobex.order.quotes.extra.OVERWRITE";
    /**
     * Intent extra: timestamp of the request. This value is optional
     * Current usage: see {@link #ACTION_CANCEL}
     */
    private static final String EXTRA_TIMESTAMP = "com.synobex.order.quotes.extra.TIMESTAMP";
    /**
     * The local broadcast manager instance, for sending broadcasts.
     */
    LocalBroadcastManager broadcasts;
    /**
     * Set to true when the download is cancelled or the service is being destroyed.
     */
    private volatile boolean cancelled;
    /**
     * Set when onStartCommand has broadcast CANCELLED for the current download, so the worker
     * does not broadcast it again.
     */
    private volatile boolean cancelAnswered;
    /**
     * The URI being currently downloaded.
     */
    private volatile String currentFromUri;
    /**
     * Download timestamp.
     */
    private volatile long currentTimestamp;
    /**
     * Progress broadcaster of the currently active download, if any.
     */
    ProgressBroadcaster activeDownload;

    /**
     * IntentService handles queued intents one at a time on a worker thread, and this name labels
     * that thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file from HTTP(S) to disk.
     *
     * @param fromUri         HTTP(S) URI to download from. Must not be null.
     * @param toPath          filesystem path to download to. If a directory, the filename will be derived from the URI. Must not be null.
     * @param acceptHeader    HTTP accept header.
     * @param unacceptableMimeTypes list of unacceptable mime types as determined from the server-supplied content-type HTTP header.
     *                              If null, any mime-type is allowed. Otherwise, if the mime-type of the remote file is in this list, it will not be downloaded.
     * @param overwrite       If true and a file with the same name exists already, it will be overwritten.
     *                        If false and file already exists, it will be returned as-is.
     * @param originalIntent  The original intent. Will be used to populate Intent extras in all broadcasts.
     * @return File that was downloaded, or null if could not download.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent) {
        // Without both a source and a destination nothing is fetched and the caller gets null.
        if (fromUri == null || toPath == null)
            return null;

        // An existing file that is not overwritten is returned with no DOWNLOADING or PROGRESS
        // broadcast. onHandleIntent still broadcasts DOWNLOADED for it.
        final File toFile = new File(toPath);
        File downloadedFile;

        // See if the specified path is a file or a directory. If is a directory, derive filename from the URI
        if (toFile.isDirectory()) {
            String predictedFileName = URLUtil.guessFileName(fromUri, null, null);
            if (predictedFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            downloadedFile = new File(toFile, predictedFileName);
        } else {
            downloadedFile = toFile;
        }

        // Keep an existing file unless it should be overwritten
        if (!overwrite && downloadedFile.exists())
            return downloadedFile;

        WifiManager.WifiLock wifiLock = null;
        try {
            // Acquire a WiFi lock
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock however
                // many acquires ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // If the device does not support Wi-Fi lock, continue
                    ex.printStackTrace();
                }
            }

            final String destPath = downloadedFile.getAbsolutePath();

            // Broadcast that we're downloading a file now
            {
                // BROADCAST_EXTRA_FROM_URI equals EXTRA_FROM_URI and both TO_PATH keys are equal
                // too. The values put after the copied request extras therefore replace the
                // request's own. For a directory destination, TO_PATH becomes the derived file
                // path.
                final Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null)
                    newIntent.putExtras(originalIntent.getExtras());

                newIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
                newIntent.putExtra(BROADCAST_EXTRA_TO_PATH, destPath);
                broadcasts.sendBroadcast(newIntent);
            }

            // Set the currently active download
            activeDownload = new ProgressBroadcaster(fromUri, new Intent(originalIntent));

            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");

            // Download the file
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // Reject content types the caller does not accept
                if (unacceptableMimeTypes != null) {
                    // Checked on the response before anything is saved. FileNotFoundException is
                    // an IOException, so a rejected type ends like any other failure: ERROR
                    // broadcast and null result.
                    if (HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                }
                // saveToFile reports through activeDownload. Once onStartCommand or onDestroy sets
                // its cancelled flag, onProgress returns true and stops broadcasting progress.
                HttpDownloader.saveToFile(connection, downloadedFile, activeDownload);
            }
        } catch (IOException ex) {
            // The ERROR broadcast carries the exception message and the request's extras.
            ex.printStackTrace();
            downloadedFile = null;
            broadcastError(fromUri, ex.getMessage(), originalIntent);
        } finally {
            // Checked with isHeld because acquire may have thrown above.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return downloadedFile;
    }

    /**
     * Broadcasts that the specified URI was cancelled.
     *
     * @param fromUri        from URI that was cancelled
     * @param originalIntent extras from original Intent, or null if unspecified
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ACTION_CANCELLED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            newIntent.putExtras(originalIntent);

        newIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        broadcasts.sendBroadcast(newIntent);
    }

    /**
     * Broadcasts that an error occurred while downloading the file.
     *
     * @param fromUri        from URI that encountered an error
     * @param errorMessage   user-friendly error message
     * @param originalIntent extras from original Intent, or null if unspecified
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ACTION_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            newIntent.putExtras(originalIntent.getExtras());

        newIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        newIntent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, errorMessage);
        broadcasts.sendBroadcast(newIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The service can be destroyed while the worker thread is mid-download. Both flags are set
        // so onProgress sees the cancel, and onHandleIntent then broadcasts CANCELLED instead of
        // DOWNLOADED.
        cancelled = true;
        if (activeDownload != null)
            activeDownload.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy has nothing left to do.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Each download starts uncancelled: a cancel ends only the download it matched.
        cancelled = false;
        cancelAnswered = false;
        // These two fields are volatile because onStartCommand reads them on the main thread to
        // match cancel requests while this thread downloads.
        currentFromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which the cancel check treats as having no timestamp.
        currentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing source or destination ends with an ERROR broadcast and no download.
        if (currentFromUri == null || toPath == null) {
            broadcastError(currentFromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result means an error was already broadcast inside downloadFile. Only a non-null
        // file gets DOWNLOADED.
        final File file = downloadFile(currentFromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // cancelled is checked before the result, so a cancelled run never broadcasts DOWNLOADED,
        // even if a file came back.
        if (cancelled) {
            // The download was cancelled; a cancel request that matched it has answered already
            if (!cancelAnswered)
                broadcastCancelled(currentFromUri, intent);
            return;
        }

        // Broadcast that the file was downloaded
        if (file != null)
            broadcastDownloaded(currentFromUri, file.getAbsolutePath(), intent);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // A cancel is stale only when both timestamps are set and the cancel's is
                    // earlier. For example, a cancel at 100 against a download at 200 is ignored,
                    // while a cancel with timestamp 0 always counts.
                    boolean isNewerRequest = true;
                    if(timestamp != 0 && currentTimestamp != 0 && timestamp < currentTimestamp) {
                        isNewerRequest = false;
                    }
                    // If Uri is not supplied, or is supplied and equal to the current one and the request is not older.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentFromUri) && isNewerRequest)) {
                        cancelled = true;
                        if (activeDownload != null)
                            activeDownload.cancelled = true;
                        // CANCELLED carries the cancel intent's extras and is sent once. The
                        // service goes on with the downloads queued after this one.
                        cancelAnswered = true;
                        broadcastCancelled(currentFromUri, intent);
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts that the specified from URI downloaded to a path.
     *
     * @param fromUri        URI that was downloaded
     * @param toPath         path to which it was downloaded
     * @param originalIntent extras from original Intent, or null if unspecified
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            newIntent.putExtras(originalIntent.getExtras());

        newIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        newIntent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
        broadcasts.sendBroadcast(newIntent);
    }

    /**
     * Broadcaster of download progress.
     */
    final class ProgressBroadcaster implements HttpDownloader.ProgressListener {
        /**
         * Set on the main thread by onStartCommand or onDestroy, and read by onProgress on the
         * worker thread.
         */
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getChunkSize() {
            // The chunk is 5% of totalBytes with a 2 MiB (2097152 bytes) floor: 100 MiB gives 5
            // MiB and 10 MiB gives 2 MiB. Before setTotalBytes runs, totalBytes is 0, so the floor
            // applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress is broadcast only while not cancelled. The returned flag tells the caller
            // whether a cancel was requested.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Broadcasts progress for the specified from URI.
     *
     * @param fromUri        URI that was downloaded
     * @param progressBytes  number of bytes downloaded so far
     * @param totalBytes     total number of bytes to download
     * @param originalIntent extras from original Intent, or null if unspecified
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ACTION_PROGRESS);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            newIntent.putExtras(originalIntent.getExtras());

        newIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        newIntent.putExtra(BROADCAST_EXTRA_PROGRESS_BYTES, progressBytes);
        newIntent.putExtra(BROADCAST_EXTRA_TOTAL_BYTES, totalBytes);
        broadcasts.sendBroadcast(newIntent);
    }
}
