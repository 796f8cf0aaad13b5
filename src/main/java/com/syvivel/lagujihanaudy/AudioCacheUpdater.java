/*
 * Records a finished download in the cache list named by AUDIO_CACHE_FILENAME, on the worker
 * thread. The map registered with AudioCacheService is used when there is one; otherwise the saved
 * file is read, or a fresh map is made when no file exists. The entry for KEY gets PATH, the
 * pinned flag and DOWNLOADED status. The whole map is then written back through
 * AudioCacheSaver.writeMap.
 */
package com.syvivel.lagujihanaudy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a download in the saved cache file of a list that is not the current one. On the
 * SET_DOWNLOADED action it takes the map registered under AUDIO_CACHE_FILENAME, or else the one
 * saved in that file, marks KEY downloaded at PATH and writes the file back. It replies SAVED,
 * CANCELLED or ERROR with the extras it was given (AUTOPLAY, AUTOPLAY_INTENT, ...) and KEY and
 * PATH. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x0ac5a7e2;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start through startForegroundService needs its startForeground call.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.makeNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.KEY");
        String path = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.PATH");

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Using the registered map keeps the in-memory copy and the file in step for a list
            // that is loaded.
            if (map == null) {
                // When there is no file yet, the first download of that list creates it.
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.readMap(this, filename) : new AudioCacheMap(null);
            }

            if (cancelled) {
                broadcast("com.exampledev.lagujihanaudy.AudioCacheUpdater.broadcast.CANCELLED", intent);
                return;
            }

            map.setPath(key, path);
            map.setDownloaded(key, true);
            // Status is set last, so a status listener already sees the new path and pinned flag.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            AudioCacheSaver.writeMap(this, filename, map);

            broadcast("com.exampledev.lagujihanaudy.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | IllegalArgumentException ex) {
            ex.printStackTrace();
            broadcast("com.exampledev.lagujihanaudy.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver gets back whatever the request carried.
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
