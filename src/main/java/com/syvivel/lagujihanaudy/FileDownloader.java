/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the extras and calls downloadFile, which resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to DownloadHelper with a
 * DownloadProgressListener; it then sends a cancelled or downloaded broadcast. A cancel crosses
 * threads: onStartCommand runs on the main thread as soon as a cancel intent arrives and sets the
 * volatile cancelled flag and the listener's stopRequested, which onProgress hands back to
 * DownloadHelper. Every broadcast first copies the extras of the starting intent, so receivers get
 * back what they sent.
 */
package com.syvivel.lagujihanaudy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * An intent to cancel a specific download
     */
    public static final String ACTION_CANCEL = "com.exampledev.lagujihanaudy.FileDownloader.action.CANCEL";

    /**
     * A broadcast indicating that the state of download has changed
     */
    public static final String BROADCAST_DOWNLOADING = "com.exampledev.lagujihanaudy.FileDownloader.broadcast.DOWNLOADING";

    /**
     * A broadcast indicating that a file has been downloaded
     */
    public static final String BROADCAST_DOWNLOADED = "com.exampledev.lagujihanaudy.FileDownloader.broadcast.DOWNLOADED";

    /**
     * A broadcast indicating that the download has been cancelled
     */
    public static final String BROADCAST_CANCELLED = "com.exampledev.lagujihanaudy.FileDownloader.broadcast.CANCELLED";

    /**
     * A broadcast indicating that an error has occurred
     */
    public static final String BROADCAST_ERROR = "com.exampledev.lagujihanaudy.FileDownloader.broadcast.ERROR";

    /**
     * A broadcast indicating the current download progress
     */
    public static final String BROADCAST_PROGRESS = "com.exampledev.lagujihanaudy.FileDownloader.broadcast.PROGRESS";

    /**
     * EXTRA_FROM_URI is read from start and cancel intents and written to every broadcast;
     * EXTRA_TO_PATH may name a file or a directory.
     */
    public static final String EXTRA_FROM_URI = "com.exampledev.lagujihanaudy.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.exampledev.lagujihanaudy.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.exampledev.lagujihanaudy.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.exampledev.lagujihanaudy.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * These two are put only on BROADCAST_PROGRESS, and EXTRA_ERROR_MESSAGE only on
     * BROADCAST_ERROR.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.exampledev.lagujihanaudy.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.exampledev.lagujihanaudy.extra.TOTAL_BYTES";

    public static final String EXTRA_ERROR_MESSAGE = "com.exampledev.lagujihanaudy.extra.ERROR_MESSAGE";

    /**
     * A cancel is ignored when its timestamp is older than the current request's; 0 or absent
     * turns the check off. EXTRA_OVERWRITE defaults to true.
     */
    public static final String EXTRA_TIMESTAMP = "com.exampledev.lagujihanaudy.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.exampledev.lagujihanaudy.extra.OVERWRITE";

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The request now on the worker thread, written there and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast helper needs it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download and left in place afterwards; onStartCommand and onDestroy set
     * its stopRequested.
     */
    DownloadProgressListener progressListener;

    /**
     * Returns the written or already existing file, or null when an argument is null or an
     * IOException was reported. It throws IllegalArgumentException when no file name can be
     * guessed, and other runtime exceptions pass through.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File downloadedFile = null;
        File toFile = new File(toPath);
        // A directory gets a name guessed from the URL, e.g. "/sdcard/Music" with ".../song.mp3"
        // becomes "/sdcard/Music/song.mp3".
        if (toFile.isDirectory()) {
            //noinspection ConstantConditions
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }

        // With overwrite false and the file present, nothing is fetched, and the existing file is
        // returned so onHandleIntent reports it as downloaded.
        if (overwrite || !toFile.exists()) {
            // A full Wi-Fi lock keeps the radio on during the transfer. Because it is not
            // reference counted, one release frees it. A failed acquire is only logged, and the
            // download goes on without the lock.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                // Reassigned so the downloading broadcast carries the resolved path, including any
                // guessed name.
                toPath = toFile.getAbsolutePath();

                broadcastDownloading(fromUri, toPath, originalIntent);

                // Stored in the field before the transfer starts so a cancel arriving mid-download
                // can reach it. It gets a copy of the starting intent for its progress broadcasts.
                progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                // Any return without IOException counts as success here, including one after a
                // stop request; onHandleIntent checks cancelled before using the result.
                DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

                downloadedFile = toFile;
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), originalIntent);
            } finally {
                // isHeld covers a null lock, a failed acquire and a finished or failed transfer
                // alike.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } else {
            downloadedFile = toFile;
        }

        return downloadedFile;
    }

    /**
     * Each broadcast helper copies the starting extras first and then puts its own keys, so those
     * override same-named caller keys. For example, EXTRA_TO_PATH here is the resolved file even
     * if the caller passed a directory.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A cancel broadcast carries no path, only the source URI.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent at most once per update threshold passed, as decided by DownloadHelper from
     * getUpdateThreshold.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before any intent reaches onHandleIntent, so the manager
        // exists for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set before super.onDestroy, so a running transfer sees stopRequested at
        // its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.stopRequested = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops in turn.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Published for onStartCommand to compare against. cancelled is reset so a cancel that hit
        // an earlier request does not carry over.
        sourceUri = fromUri;
        cancelled = false;
        // A missing timestamp gives 0, which turns off the time check in onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // With a missing URI or path nothing is downloaded, and the error broadcast carries
        // whatever URI was given, possibly null.
        if (fromUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a stopped transfer reports cancelled even though
        // downloadFile returned the target file.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // Null means the error was already broadcast, or no arguments were given.
        if (downloadedFile != null) {
            String filePath = downloadedFile.getAbsolutePath();
            broadcastDownloaded(fromUri, filePath, intent);
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches the current
     * download at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: with a request stamped 1000, a cancel stamped 900 is ignored, while
                // 1000 or 1200 is accepted.
                boolean timeCheckOK = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A null URI cancels whatever is running, an empty URI never matches, and any
                // other URI must equal sourceUri and pass the time check.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(sourceUri) && timeCheckOK)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.stopRequested = true;
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns DownloadHelper's progress callbacks into progress broadcasts and returns the stop
     * request to it from onProgress.
     */
    private final class DownloadProgressListener implements DownloadHelper.ProgressListener {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Set on the main thread and read on the worker thread.
         */
        volatile boolean stopRequested;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // setup so we have a total progress notification every 5% or 2MB, whatever is greater
        @Override
        public final int getUpdateThreshold() {
            // Examples: 100 MB total gives 5,242,880 bytes; 10 MB gives 524,288, so 2,097,152 is
            // used; an unknown or zero total also gives 2 MB. A cast of a double beyond int range
            // yields Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once a stop is requested, no more progress broadcasts are sent.
            if (!stopRequested) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return stopRequested;
        }
    }

}
