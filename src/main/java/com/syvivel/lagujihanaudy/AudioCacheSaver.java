/*
 * Saves a registered cache list to app-private storage on the IntentService worker thread.
 * onHandleIntent looks up the map in AudioCacheService by the FILENAME extra, writes it with
 * writeMap and replies by local broadcast. Each start first puts the service in the foreground
 * with the notification from makeNotification, which AudioCacheUpdater also uses. Stopping the
 * service sets the cancelled flag, which is checked before writing.
 */
package com.syvivel.lagujihanaudy;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under the FILENAME extra to the private file of that name, then
 * broadcasts SAVED, CANCELLED (no map is registered any more, or the service was stopped first)
 * or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id, so each service posts its own notification.
     */
    private static final int NOTIFICATION_ID = 0x0ac5a7e1;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start through startForegroundService needs its startForeground call.
        startForeground(NOTIFICATION_ID, makeNotification(this));
        // startForeground runs before super queues the intent, so it happens on every start,
        // including starts whose requests wait behind earlier ones.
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

        String filename = intent.getStringExtra("com.exampledev.lagujihanaudy.extra.FILENAME");
        // An empty or missing name cannot name a private file, so it is an error rather than a
        // cancel.
        if (filename == null || filename.length() == 0) {
            broadcast("com.exampledev.lagujihanaudy.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }

        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Cancellation is checked only here; a stop that arrives during the write does not
        // interrupt it.
        if (map == null || cancelled) {
            broadcast("com.exampledev.lagujihanaudy.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }

        try {
            writeMap(this, filename, map);
            broadcast("com.exampledev.lagujihanaudy.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (IOException | IllegalArgumentException ex) {
            ex.printStackTrace();
            broadcast("com.exampledev.lagujihanaudy.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lagujihanaudy.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Writes map to the private file filename.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            // Closing flushes the buffer, and it also runs when write() throws.
            out.close();
        }
    }

    /**
     * The notification of the foreground cache services, on the download channel that
     * AudioCacheService makes.
     */
    static Notification makeNotification(Context context) {
        // The same notification is posted on every start, and setOnlyAlertOnce makes only the
        // first post alert.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
