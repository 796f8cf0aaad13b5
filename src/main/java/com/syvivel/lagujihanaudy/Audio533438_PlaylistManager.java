/*
 * Runs playlist work on a background service thread. LOAD reads a playlist file, EXPAND rebuilds
 * the current playlist from string-array resources, and SAVE writes the current playlist to a
 * private file. Every step records a PlaylistStatus both in a field and in SharedPreferences, so
 * static helpers such as getStatus can report progress from any component. Results go out as local
 * broadcasts. The loaded or expanded playlist is kept in the static currentPlaylist, which later
 * EXPAND and SAVE requests read. CANCEL is acted on in onStartCommand, on the calling thread, so
 * it can flag or cancel the loader or expander of a request still running in onHandleIntent.
 */
package com.syvivel.lagujihanaudy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533438_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers. It is replaced after each successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand on CANCEL and read by onHandleIntent on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced on each load or save and kept in a field so that onDestroy and onStartCommand can
     * mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio533438_PlaylistManager() {
        super("Audio533438_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns the file age check in loadPlaylist off.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.lagujihanaudy.Audio533438.PlaylistManager.action.LOAD", null, context, Audio533438_PlaylistManager.class);
        intent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness or a missing file. A cancelled or FAILED
     * loader leaves the status unchanged, so it stays LOADING. On success it sets FRESH and
     * notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        try {
            final long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.State.FAILED) {
                return null;
            }
            // fileAge is measured from the moment loading began. Example: startTime 5000,
            // fileTimestamp 3000 and maxAge 1000 give an age of 2000, so the file is STALE.
            final long fileAge = startTime - loader.fileTimestamp;
            if (maxAge > 0L) {
                // A negative age, meaning a timestamp after the start time, also counts as stale.
                if ((fileAge < 0L) || (fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            Playlist playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN if none has been stored yet.
     * valueOf throws if the stored text is not the name of a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.lagujihanaudy.Audio533438.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.example.lagujihanaudy.Audio533438.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Empty or missing input is reported as ERROR_SAVING without opening a file.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader only to reuse its write method. The field assignment also
        // exposes it to onStartCommand.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.state = Playlist.PlaylistLoader.State.RUNNING;
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                loader.write(out);
                loader.state = Playlist.PlaylistLoader.State.FINISHED;
            } catch (IOException e) {
                // Marks the loader FAILED and then rethrows, so the outer catch sets ERROR_SAVING.
                loader.state = Playlist.PlaylistLoader.State.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    // close sits in a nested finally so the stream is still closed when flush
                    // throws. Any exception from flush or close also reaches the outer catch.
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Returns early so the error status and broadcast below run only after an IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the status is written before the call returns and other
     * components calling getStatus see it at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.example.lagujihanaudy.Audio533438.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus before
     * broadcastError.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A save also stores its work in loader, so the SAVING check keeps an in-progress write
        // from being marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.state == Playlist.PlaylistLoader.State.PENDING) || (loader.state == Playlist.PlaylistLoader.State.RUNNING))) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.State.PENDING) || (expander.state == Playlist.PlaylistExpander.State.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for one intent at a time.
     */
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.example.lagujihanaudy.Audio533438.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILENAME");
                // When the extra is absent the maximum age is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra("com.example.lagujihanaudy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel that arrives during loading discards even a successful result and
                    // reports CANCELLED_LOADING instead.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled()))
                            && ((this.expander == null) || (!this.expander.isCancelled()))) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a failed loader.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.example.lagujihanaudy.Audio533438.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, which is why the success path below assigns
                // the field through the class name.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.playlistId;
                    // Each resource id defaults to 0 when its extra is absent and is passed
                    // straight to getStringArray.
                    final int filesResId = intent.getIntExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.lagujihanaudy.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.example.lagujihanaudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.example.lagujihanaudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving. A null filename passes this check,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.example.lagujihanaudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.title);
                            expander.context = this;
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander copies these settings from the current playlist before
                            // it builds the new one.
                            expander.kind = currentPlaylist.kind;
                            expander.baseDir = currentPlaylist.baseDir;
                            expander.folder = currentPlaylist.folder;
                            expander.suffix = currentPlaylist.suffix;

                            expandedPlaylist = expander.populate(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is checked again after building, since CANCEL can arrive while
                    // populate is running.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified and currentPlaylist is replaced before the
                        // broadcast, so receivers already see the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio533438_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so listeners hear of the
                            // expansion before the save result.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.example.lagujihanaudy.Audio533438.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always persists the current static playlist; savePlaylist then replaces
                // this status with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.lagujihanaudy.Audio533438.PlaylistManager.action.CANCEL".equals(action)) ;
        }
    }

    /**
     * Runs on the main thread as each intent is delivered, before IntentService queues it. This
     * lets CANCEL reach a request already running on the worker thread.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.lagujihanaudy.Audio533438.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a pending or running
                // expander. The CANCEL intent is still queued by super, but it does nothing in
                // onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
