/*
 * Loads one saved cache list on the IntentService worker thread. onHandleIntent checks the file,
 * reads it through readMap into a fresh AudioCacheMap and hands it to
 * AudioCacheService.registerMap before replying with a local broadcast. Requests are handled one
 * at a time in arrival order. Stopping the service sets the shared cancelled flag, which the
 * worker checks once the read is done.
 */
package com.syvivel.lagujihanaudy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the private file named by the FILENAME extra into a new map, registers it with
 * AudioCacheService under that name and broadcasts LOADED. A missing file gives FILE_NOT_FOUND, a
 * stop before the end CANCELLED and a bad file ERROR. Every reply carries FILENAME and the
 * MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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

        String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev.lagujihanaudy.extra.MERGE_AND_DELETE", false);

        try {
            // Checked first, so a missing file gets its own reply instead of ending as ERROR.
            if (!getFileStreamPath(filename).exists()) {
                broadcast("com.exampledev.lagujihanaudy.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
                return;
            }

            AudioCacheMap map = readMap(this, filename);

            // A stop during the read discards the map rather than registering it.
            if (cancelled) {
                broadcast("com.exampledev.lagujihanaudy.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
                return;
            }

            // The map is registered before LOADED goes out, so a receiver can already fetch it by
            // filename.
            AudioCacheService.registerMap(filename, map);
            broadcast("com.exampledev.lagujihanaudy.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
        } catch (IOException | IllegalArgumentException ex) {
            ex.printStackTrace();
            broadcast("com.exampledev.lagujihanaudy.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        // Receivers' filters must include CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lagujihanaudy.extra.FILENAME", filename);
        intent.putExtra("com.exampledev.lagujihanaudy.extra.MERGE_AND_DELETE", mergeAndDelete);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A new map with the entries of the private file filename. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        AudioCacheMap map = new AudioCacheMap(null);

        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            map.read(in);
        } finally {
            in.close();
        }

        return map;
    }
}
