/*
 * Runs an Android service that keeps a map of audio cache items for the current list, starts
 * downloads into it, deletes downloaded files, and has the map saved to and loaded from named
 * files through helper services. Requests arrive as start intents or as direct calls on the bound
 * service. Each helper (downloader, saver, loader, updater) reports back through local broadcasts,
 * which the inner receivers handle, and the service relays results as its own broadcasts. A static
 * registry maps list filenames to maps. Pending keys and an active-download counter decide when
 * the foreground notification is dropped and unsaved changes are saved.
 */
package com.syvivel.lagujihanaudy;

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

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Set in onCreate. Every status, result and error goes out through this in-process
     * broadcaster, so it must exist before any receiver or listener fires.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * The same id is used to create the channel on API 26+ and to build the download notification,
     * so the two must match.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Called after the map deletes a downloaded file
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * The map for the current list, which every item query and status change goes to.
     * setCurrentFile and unloadCache replace it, and onDestroy sets it to null, which is why the
     * public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys of downloads started by download() or seen in a DOWNLOADING broadcast. The field is
     * null rather than an empty set when nothing is pending; isPending and removePending both rely
     * on that.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts download() calls not yet matched by finishDownload(). It is incremented before
     * startForeground, so every path that does not start a download calls finishDownload at once
     * to undo the count.
     */
    private int activeDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the list the loader is working on. While it is set, loadCache skips that same name,
     * and cancel and error results are acted on only when they match it.
     */
    private String loadingFilename;
    /**
     * Name of the list being saved. While it is set, startSaving skips that same name, and saver
     * results count only when their filename matches it.
     */
    private String savingFilename;

    /**
     * Millisecond timestamps compared by hasUnsavedChanges. Both start at 0, so nothing counts as
     * unsaved until the first status change, merged load, loaded list or position update.
     */
    private long lastActivityTime;
    private long lastSaveTime;

    /**
     * Name of the list the current map belongs to, empty until setCurrentFile runs. download()
     * passes it to the downloader so that its broadcasts can be matched back to this list.
     */
    String currentFilename = "";
    /**
     * A list name to load after the running save finishes, is cancelled or fails. The saver
     * receiver loads it and clears it, and loadCache also clears it when it starts that name.
     */
    private String queuedFilename = "";
    /**
     * Optional callback that gets each status change after the STATUS_CHANGE broadcast has gone
     * out. It may be null.
     */
    StatusListener listener;

    /**
     * Shared by every instance of the service and created lazily, so it stays null until the first
     * registration with a non-empty name. A ConcurrentHashMap lets reads and writes from different
     * threads proceed without extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Adds or replaces the map for a filename, or removes the entry when map is null. A null or
     * empty filename does nothing. Example: registerMap("a", m) followed by registerMap("a", null)
     * leaves no entry for "a".
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes to the service's private preferences, under
     * "notfound_" plus the filename. Returns false if the name was never marked or is empty. The
     * filename must be non-null, because its length is read first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean is_not_found = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                is_not_found = prefs.getBoolean("notfound_"+filename, false);
            }
        }

        return is_not_found;
    }

    /**
     * Writes true under the same key that isNotFound reads. apply() commits in the background, so
     * this returns before the value reaches disk. Null and empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when there has been activity since the last
     * save. startSaving still drops the call if the name is empty or already being saved.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict: activity stamped in the same millisecond as the last save
        // counts as saved.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Used when the loader reports a list that was loaded for merging. The map registered under
     * that name becomes the current map, with the previous map's entries merged into it, and is
     * registered under currentFilename. The named list's saved file is then deleted in the
     * background, the name is marked not found, and its registry entry is removed. Returns false
     * and changes nothing if the name is empty, is the current list, or has no registered map.
     */
    private boolean unloadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap targetCache = getCacheMap(filename);
            if (targetCache != null) {
                targetCache.deleteListener = mapDeleteListener;
                targetCache.statusListener = statusListener;

                // Skipped when the loaded map already is the current map, so a map is never merged
                // into itself.
                if (targetCache != cacheMap && cacheMap != null) {
                    // Merge the current entries into the loaded map
                    targetCache.merge(cacheMap);
                }

                cacheMap = targetCache;

                // Registers the merged map under the current name, so that later saves and lookups
                // for the current list find it.
                registerMap(currentFilename, cacheMap);

                final File cache_save = getFileStreamPath(filename);
                final String cache_path = cache_save.getAbsolutePath();
                if (cache_save.exists()) {
                    // The result is ignored; whether the saved file is removed changes nothing in
                    // memory.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    }).execute(cache_path);
                }

                // Marked so that isNotFound reports this list as gone even before the background
                // delete has run.
                markNotFound(this, filename);

                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Only the filename goes into the intent, so the map is first registered under that name in
     * the static registry. A save is skipped while the same name is already being saved.
     * savingFilename is set before the start so the result can be matched later. The saver starts
     * as a foreground service.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent save_serv = new Intent(this, AudioCacheSaver.class);

                registerMap(filename, map);

                save_serv.putExtra("com.exampledev.lagujihanaudy.extra.FILENAME", filename);

                savingFilename = filename;

                ContextCompat.startForegroundService(this, save_serv);
            }
        }
    }

    /**
     * Acts only on saver results whose filename matches savingFilename and ignores the rest. Every
     * outcome clears savingFilename so the next save can start, then loads any queued list. Only
     * SAVED updates lastSaveTime, so after a cancel or an error the map still counts as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.exampledev.lagujihanaudy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();

                    // Relays the save to the service's own listeners as the AudioCache SAVED
                    // action, with the same filename.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.exampledev.lagujihanaudy.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.exampledev.lagujihanaudy.extra.FILENAME", filename);

                    localBroadcast.sendBroadcast(broadcastIntent);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.exampledev.lagujihanaudy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.exampledev.lagujihanaudy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Hands a finished download for a list other than the current one to the updater service, with
     * the SET_DOWNLOADED action. The downloader's extras are copied first, and the filename, key
     * and path are put afterwards, so these three override any extras with the same names. Does
     * nothing if any of the three strings is null or empty.
     */
    private void startUpdater(String filename, String url, String output_path, Intent downloader_intent) {
        if (filename != null && !filename.isEmpty()) {
            if (url != null && !url.isEmpty()) {
                if (output_path != null && !output_path.isEmpty()) {
                    Intent intent = new Intent("com.exampledev.lagujihanaudy.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);

                    if (downloader_intent != null) {
                        intent.putExtras(downloader_intent.getExtras());
                    }

                    intent.putExtra("com.exampledev.lagujihanaudy.extra.AUDIO_CACHE_FILENAME", filename);
                    intent.putExtra("com.exampledev.lagujihanaudy.extra.KEY", url);
                    intent.putExtra("com.exampledev.lagujihanaudy.extra.PATH", output_path);

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Closes out downloads that were passed to the updater. On SAVED, any autoplay intent is sent
     * before DOWNLOADED is relayed. A key that is still pending is removed and finishDownload is
     * called for it. A key that is not pending only gets the DOWNLOADED broadcast on SAVED, and
     * nothing on CANCELLED or ERROR.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.exampledev.lagujihanaudy.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.exampledev.lagujihanaudy.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.exampledev.lagujihanaudy.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                // Thrown when the PendingIntent has been cancelled. Playback just
                                // does not start, and the download is still handled below.
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Skip it
                            }
                        }
                    }

                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, filepath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, filepath);
                    }
                }
            } else if ("com.exampledev.lagujihanaudy.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if ("com.exampledev.lagujihanaudy.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Starts the loader service for a list; its result arrives through AudioCacheLoaderReceiver.
     * Null or empty names are skipped, and so is the name already loading. This uses startService,
     * whereas the saver and the updater start as foreground services. A matching queued name is
     * cleared because its load is now in progress.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.exampledev.lagujihanaudy.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(intent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Handles loader results. The MERGE_AND_DELETE extra marks loads meant to be folded into the
     * current list: LOADED merges through unloadCache, FILE_NOT_FOUND only marks the name, and
     * ERROR is dropped. Cancel and error results for ordinary loads count only when they match
     * loadingFilename, while LOADED counts only for the current list.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.exampledev.lagujihanaudy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // Merge the loaded map into the current one and delete its saved file
                    if (intent.getBooleanExtra("com.exampledev.lagujihanaudy.extra.MERGE_AND_DELETE", false)) {
                        // If unloadCache refuses (the name is current or has no registered map),
                        // nothing is broadcast and the receiver ends.
                        if (unloadCache(filename)) {
                            // The merged entries count as an unsaved change, so the next save
                            // writes them under the current name.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            return;
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Adopts the map registered under this name and merges the previous map's
                        // entries into it. setCurrentFile runs while loadingFilename still holds
                        // this name, so any loadCache it triggers for the same name is skipped.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.exampledev.lagujihanaudy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.exampledev.lagujihanaudy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FILENAME");

                // A missing file to merge is only marked as not found
                if (intent.getBooleanExtra("com.exampledev.lagujihanaudy.extra.MERGE_AND_DELETE", false)) {
                    // Null or empty names reach markNotFound, which ignores them.
                    markNotFound(AudioCacheService.this, filename);

                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            } else if ("com.exampledev.lagujihanaudy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors while merging are ignored
                if (intent.getBooleanExtra("com.exampledev.lagujihanaudy.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Tracks downloader broadcasts. A broadcast counts when its AUDIO_CACHE_FILENAME names the
     * current list, or when its key is in the current map. Each counted CANCELLED or ERROR records
     * the status, and also calls finishDownload when the list is current or the key is pending.
     * finishDownload may then save and drop the foreground notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.AUDIO_CACHE_FILENAME");
            // A null filename never matches, so broadcasts without one pass only through the key
            // check.
            boolean target_is_current = filename != null && filename.equals(currentFilename);

            if ("com.exampledev.lagujihanaudy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FROM_URI");
                // Ignore downloads that belong neither to the current list nor to the loaded map
                if (key != null && key.length() > 0 && (target_is_current || cacheMap.hasItem(key))) {
                    String output = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.TO_PATH");

                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // Keys seen here become pending even if another list started the download, so
                    // their final outcome calls finishDownload. finishDownload clamps the counter
                    // at zero, so these extra calls cannot make it negative.
                    addPending(key);

                    Intent downloading = new Intent();

                    downloading.setAction("com.exampledev.lagujihanaudy.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.exampledev.lagujihanaudy.extra.FROM_URI", key);
                    downloading.putExtra("com.exampledev.lagujihanaudy.extra.TO_PATH", output);

                    localBroadcast.sendBroadcast(downloading);
                }
            }

            if ("com.exampledev.lagujihanaudy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FROM_URI");
                // Ignore downloads that belong neither to the current list nor to the loaded map
                if (key != null && key.length() > 0 && (target_is_current || cacheMap.hasItem(key))) {
                    String filepath = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.TO_PATH");

                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.exampledev.lagujihanaudy.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.exampledev.lagujihanaudy.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Skip it
                            }
                        }
                    }

                    // For the current list a download always finishes its counted slot; for
                    // another list, only if the key is still pending here. Example: key X is
                    // downloaded into list B while list A is current and X is in A's map. If X is
                    // pending, finishDownload runs once; if not, the counter is left alone.
                    boolean finished_with_download = target_is_current;
                    if (!finished_with_download) {
                        finished_with_download = isPending(key);
                    }

                    // Removed before the broadcast, so listeners that react to DOWNLOADED already
                    // see isPending as false.
                    removePending(key);

                    broadcastDownloaded(key, filepath);

                    if (finished_with_download) {
                        finishDownload();
                    }
                }

                // For a cache list other than the current one, update its saved file instead
                if (!target_is_current) {
                    String filepath = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.TO_PATH");

                    startUpdater(filename, key, filepath, intent);
                }
            } else if ("com.exampledev.lagujihanaudy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FROM_URI");
                // Ignore downloads that belong neither to the current list nor to the loaded map
                if (key != null && key.length() > 0 && (target_is_current || cacheMap.hasItem(key))) {
                    // Both values default to 0 when absent. They are cast to int for the progress
                    // bar, and a total of 0 with a determinate bar shows no bar.
                    long progress = intent.getLongExtra("com.exampledev.lagujihanaudy.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.exampledev.lagujihanaudy.extra.TOTAL_BYTES", 0);

                    String filepath = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.TO_PATH");

                    // Shows only the last path segment, for example "/dir/song.mp3" becomes
                    // "song.mp3".
                    String activity_text = (filepath != null ? fileName(filepath) : "");

                    Notification notification = getNotificationBuilder()
                            .setContentText(activity_text)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in download(), so progress updates
                    // replace the foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.exampledev.lagujihanaudy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FROM_URI");
                // Ignore downloads that belong neither to the current list nor to the loaded map
                if (key != null && key.length() > 0 && (target_is_current || cacheMap.hasItem(key))) {
                    // The cancelled status goes on the current map even when the broadcast belongs
                    // to another list whose key this map holds.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                    if (target_is_current || isPending(key)) {
                        removePending(key);

                        finishDownload();
                    }
                }
            } else if ("com.exampledev.lagujihanaudy.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FROM_URI");
                // Ignore downloads that belong neither to the current list nor to the loaded map
                if (key != null && key.length() > 0 && (target_is_current || cacheMap.hasItem(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);

                    // The downloader's message travels in the FILE extra here, whereas
                    // broadcastErrorFor puts its text in ERROR_MESSAGE. Without a message, the
                    // generic error with an empty FILE is sent.
                    String error_message = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.ERROR_MESSAGE");
                    if (error_message != null && error_message.length() > 0) {
                        Intent error = new Intent();

                        error.setAction("com.exampledev.lagujihanaudy.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.exampledev.lagujihanaudy.extra.FILE", error_message);

                        localBroadcast.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }

                    if (target_is_current || isPending(key)) {
                        removePending(key);

                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' only when there is no '/'. A path
     * with neither separator comes back whole. Examples: "a\b/c.mp3" gives "c.mp3", and
     * "dir\c.mp3" gives "c.mp3".
     */
    private static String fileName(String path) {
        if (path == null) {
            return "";
        }

        int delim = path.lastIndexOf('/');
        if (delim < 0) {
            delim = path.lastIndexOf('\\');
        }
        if (delim >= 0) {
            path = path.substring(delim + 1);
        }

        return path;
    }

    /**
     * False when no set exists or the url is null, so callers need not check either.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Sets the field back to null once the set is empty, which keeps the rule that null means
     * nothing is pending.
     */
    private void removePending(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * ArraySet holds each url once, so repeated DOWNLOADING broadcasts for the same key add
     * nothing.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(url);
    }

    /**
     * Balances one increment of activeDownloads. When the count reaches zero, unsaved changes are
     * saved and foreground mode ends, which removes the notification; the count is clamped so
     * surplus calls cannot make it negative. Example: two downloads give a count of 2. The first
     * finish leaves 1 and does nothing else; the second reaches 0, then saves and calls
     * stopForeground.
     */
    private void finishDownload() {
        --activeDownloads;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // When download finishes, it saves it
            saveCurrentIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Built once and reused. Callers set text and progress on this shared builder, so values from
     * earlier calls stay unless they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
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
     * Sets up what every other method relies on: the local broadcaster, the notification channel
     * (API 26+ only, low importance) and the four receivers. Each receiver is registered only
     * while its field is null. onDestroy clears these fields, so a recreated service registers
     * them again.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Secret visibility keeps the notification off a secure lock screen. The channel also
            // shows no badge, lights or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map left null, or set to the shared EMPTY map, is replaced with a fresh one so that
        // cacheMap is usable from the start.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }

        cacheMap.statusListener = statusListener;

        // Register the receivers that aren't registered yet; onDestroy() unregisters them
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.lagujihanaudy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.exampledev.lagujihanaudy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.exampledev.lagujihanaudy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.exampledev.lagujihanaudy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.lagujihanaudy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.lagujihanaudy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.exampledev.lagujihanaudy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.exampledev.lagujihanaudy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(saverReceiver, filter);

            // Starts empty, so no save counts as already in progress.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.lagujihanaudy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.exampledev.lagujihanaudy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.exampledev.lagujihanaudy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.lagujihanaudy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(loaderReceiver, filter);

            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.lagujihanaudy.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.exampledev.lagujihanaudy.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.exampledev.lagujihanaudy.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder built around this service, which clients use to reach its
        // public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.exampledev.lagujihanaudy.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.exampledev.lagujihanaudy.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // When nothing's passed, assume the current filename
                filename = currentFilename;
            }

            boolean only_if_changed = intent.getBooleanExtra("com.exampledev.lagujihanaudy.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED set, lastActivityTime 100 and lastSaveTime 100, no
            // save is started. Without the extra, the save always starts unless that name is
            // already being saved.
            if (!only_if_changed || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.exampledev.lagujihanaudy.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // When nothing's passed, assume the current filename
                filename = currentFilename;
            }

            loadCache(filename);
        } else if (action.equals("com.exampledev.lagujihanaudy.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.exampledev.lagujihanaudy.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.exampledev.lagujihanaudy.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.exampledev.lagujihanaudy.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.exampledev.lagujihanaudy.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplay_intent);
        } else if (action.equals("com.exampledev.lagujihanaudy.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FROM_URI");
            deleteCache(url);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // Kick off a save if it's changed
        saveCurrentIfChanged();

        // The listeners are detached, so the map, which may remain in the static registry, no
        // longer calls into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)  {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * These reads fall back to false, an empty path or CacheItem.empty() when the map is null, as
     * it is after onDestroy.
     */
    public final boolean hasItem(final String url) {
        return cacheMap == null ? false : cacheMap.hasItem(url);
    }

    public final boolean isCached(final String url) {
        return cacheMap == null ? false : cacheMap.isCached(url);
    }

    public final String getPath(final String url) {
        return cacheMap == null ? "" : cacheMap.getPath(url);
    }

    public final CacheItem getItem(final String url) {
        return cacheMap == null ? CacheItem.empty() : cacheMap.getItem(url);
    }

    /**
     * Returns true as soon as the url is cached in the map, before the background delete finishes;
     * the outcome arrives later as DELETED or an ERROR broadcast. If the file is already gone, the
     * item is reset at once with no broadcast. A cached url with an empty path also returns true
     * and changes nothing. Returns false if there is no map, or the url is null, empty or not
     * cached.
     */
    public final boolean deleteCache(final String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            if (cacheMap.isCached(url)) {
                final String path = cacheMap.getPath(url);
                if (path != null && path.length() > 0) {
                    final File cache_save = new File(path);
                    if (cache_save.exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    // Marking the item not downloaded and READY lets a later
                                    // download() fetch it again.
                                    cacheMap.setDownloaded(url, false);
                                    cacheMap.setStatus(url, CacheItem.Status.READY);

                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setDownloaded(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        // Failure
        return false;
    }

    /**
     * A plain download that keeps an existing file and does not autoplay.
     */
    public final boolean queueDownload(final String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the url is already pending, is cached with its file present, or has been
     * handed to the downloader. A cached file first gets an ALREADY_IN_CACHE broadcast and any
     * autoplay. Returns false when there is no map, the url is empty, or the network is
     * unavailable. The service goes foreground before these checks; each path that does not start
     * a download calls finishDownload to undo the count.
     */
    public final boolean download(final String url, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        if (isPending(url)) {
            // Don't requeue it
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && url != null && url.length() > 0) {
            // With overwrite set, an existing file is ignored and the download starts again.
            if (!overwrite && cacheMap.isCached(url)) {
                final String cache_path = cacheMap.getPath(url);
                final File cache_file = new File(cache_path);
                // An entry marked cached whose file has disappeared falls through and is
                // downloaded again.
                if (cache_file.exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);

                    Intent cached_already = new Intent();

                    cached_already.setAction("com.exampledev.lagujihanaudy.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cached_already.addCategory(Intent.CATEGORY_DEFAULT);
                    cached_already.putExtra("com.exampledev.lagujihanaudy.extra.FROM_URI", url);
                    cached_already.putExtra("com.exampledev.lagujihanaudy.extra.TO_PATH", cache_path);

                    localBroadcast.sendBroadcast(cached_already);

                    if (autoplay && autoplay_intent != null) {
                        try {
                            autoplay_intent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Skip it
                        }
                    }

                    finishDownload();
                    return true;
                }
            }

            // When NetworkChecker reports no network, nothing is queued, and the method ends in
            // finishDownload and false.
            if (NetworkChecker.isAvailable()) {
                // Update the status to queued
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                // Make sure the directory exists before downloading
                final String cache_subdir = cacheMap.getDirectory();
                final File cache_dir = new File(cache_subdir);
                // The result of mkdirs is ignored. It returns false when the directory already
                // exists as well as on failure.
                cache_dir.mkdirs();

                // Get the output path
                final String output_path = cacheMap.makePath(url);

                // The path is stored in the map before the start, so the item has its path during
                // the download, and TO_PATH reads it back from the map.
                cacheMap.setPath(url, output_path);

                // Start the service
                final Intent download_serv = new Intent(this, FileDownloader.class);
                download_serv.putExtra("com.exampledev.lagujihanaudy.extra.FROM_URI", url);
                download_serv.putExtra("com.exampledev.lagujihanaudy.extra.TO_PATH", cacheMap.getPath(url));
                download_serv.putExtra("com.exampledev.lagujihanaudy.extra.ACCEPT_HEADER", "audio/*");
                download_serv.putExtra("com.exampledev.lagujihanaudy.extra.AUTOPLAY", autoplay);
                // Lets the downloader's broadcasts be matched to this list even if another list
                // becomes current in the meantime. In that case DOWNLOADED is routed to
                // startUpdater.
                download_serv.putExtra("com.exampledev.lagujihanaudy.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download_serv.putExtra("com.exampledev.lagujihanaudy.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplay_intent != null) {
                    download_serv.putExtra("com.exampledev.lagujihanaudy.extra.AUTOPLAY_INTENT", autoplay_intent);
                }
                download_serv.putExtra("com.exampledev.lagujihanaudy.extra.OVERWRITE", false);

                ArrayList<String> unacceptable_mimetypes = new ArrayList<>();

                unacceptable_mimetypes.add("text/html");

                download_serv.putStringArrayListExtra("com.exampledev.lagujihanaudy.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mimetypes);

                startService(download_serv);

                // Added after startService. The DOWNLOADING broadcast adds the same key again,
                // which the set ignores.
                addPending(url);

                return true;
            }
        }

        finishDownload();
        return false;
    }

    /**
     * Saves the current map under whatever name is given, and that name then maps to the current
     * map in the registry.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Installed on every map the service adopts. Each change stamps lastActivityTime, so the map
     * counts as unsaved. The change then goes out as a STATUS_CHANGE broadcast with the status
     * name and key, and afterwards reaches the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Record the change so the map gets saved
            lastActivityTime = System.currentTimeMillis();

            Intent status_change = new Intent();

            status_change.setAction("com.exampledev.lagujihanaudy.AudioCache.broadcast.STATUS_CHANGE");
            status_change.addCategory(Intent.CATEGORY_DEFAULT);
            status_change.putExtra("com.exampledev.lagujihanaudy.extra.STATUS", status.name());
            status_change.putExtra("com.exampledev.lagujihanaudy.extra.FILE", key);

            localBroadcast.sendBroadcast(status_change);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    final void broadcastDownloaded(String url, String filepath) {
        Intent downloaded = new Intent();

        downloaded.setAction("com.exampledev.lagujihanaudy.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.exampledev.lagujihanaudy.extra.FROM_URI", url);
        downloaded.putExtra("com.exampledev.lagujihanaudy.extra.TO_PATH", filepath);

        localBroadcast.sendBroadcast(downloaded);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();

        cancelled.setAction("com.exampledev.lagujihanaudy.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.exampledev.lagujihanaudy.extra.FILENAME", filename);

        localBroadcast.sendBroadcast(cancelled);
    }

    final void broadcastError() {
        // Broadcasts an error for the current cache list
        Intent error = new Intent();

        error.setAction("com.exampledev.lagujihanaudy.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.exampledev.lagujihanaudy.extra.FILE", "");

        localBroadcast.sendBroadcast(error);
    }

    /**
     * Used for failed file deletes. The key or url goes in FILE and the message text in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String filename, String error) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.exampledev.lagujihanaudy.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.exampledev.lagujihanaudy.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.exampledev.lagujihanaudy.extra.FILE", filename);

        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Callers pass the item key or url first. It goes out as FROM_URI, with the file path as
     * TO_PATH.
     */
    final void broadcastDeleted(String filename, String fullpath) {
        Intent deleted = new Intent();

        deleted.setAction("com.exampledev.lagujihanaudy.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.exampledev.lagujihanaudy.extra.FROM_URI", filename);
        deleted.putExtra("com.exampledev.lagujihanaudy.extra.TO_PATH", fullpath);

        localBroadcast.sendBroadcast(deleted);
    }

    final void broadcastLoaded(String filename) {
        Intent loaded = new Intent();

        loaded.setAction("com.exampledev.lagujihanaudy.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.exampledev.lagujihanaudy.extra.FILENAME", filename);

        localBroadcast.sendBroadcast(loaded);
    }

    /**
     * Switches the current list. A map already registered under the name is adopted and takes this
     * service's listeners; with merge_from_current, it first receives the old map's entries. If
     * none is registered, an empty map is registered and loadCache is started for the name.
     * currentFilename is set last, so during these steps it still names the old list.
     */
    final void setCurrentFile(String filename, boolean merge_from_current) {
        AudioCacheMap targetCache = getCacheMap(filename);
        if (targetCache == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;

            registerMap(filename, cacheMap);

            loadCache(filename);
        } else {
            targetCache.deleteListener = mapDeleteListener;
            targetCache.statusListener = statusListener;

            if (merge_from_current) {
                if (cacheMap != null && targetCache != cacheMap) {
                    // Merge the current entries into the target map
                    targetCache.merge(cacheMap);
                }
            }

            cacheMap = targetCache;
        }

        currentFilename = filename;
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * A changed position counts as unsaved activity, like a status change.
     */
    public final void setSavedPosition(String url, int position) {
        if (cacheMap != null) {
            cacheMap.setSavedPosition(url, position);
            lastActivityTime = System.currentTimeMillis();
        }
    }

    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            // Pinning maps onto the item's downloaded flag. Unpinning marks the item not
            // downloaded, and no file is deleted here.
            cacheMap.setDownloaded(key, pinned);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }

        return null;
    }
}
