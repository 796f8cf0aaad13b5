/*
 * Plays a playlist's tracks through one MediaPlayer at a time, and onStartCommand dispatches the
 * action intents. startItem opens a track as an asset, as a cached copy from the audio_cache.dat
 * map in AudioCacheService, or from its remote url, and prepares it asynchronously. onPrepared
 * then seeks to the saved position and starts playback unless a pause arrived meanwhile.
 * Completion advances through the playlist, errors stop playback with an error broadcast, and
 * every state change goes through setState, which mirrors it into the playlist and broadcasts it.
 * Playlist hand-offs from the manager's worker thread reach the main thread through the static
 * instance.
 */
package com.syvivel.lagujihanaudy;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer. Clients bind to read its state and send it the
 * action intents below with startService. Every change goes out as a local broadcast, and the
 * playlist's playbackState follows the service's state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    // START only makes sure the service runs; it needs no handling of its own.
    private static final String ACTION_PLAY = "com.example.lagujihanaudy.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.example.lagujihanaudy.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.example.lagujihanaudy.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.example.lagujihanaudy.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.example.lagujihanaudy.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.example.lagujihanaudy.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.example.lagujihanaudy.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.example.lagujihanaudy.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.lagujihanaudy.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.example.lagujihanaudy.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.lagujihanaudy.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.example.lagujihanaudy.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.lagujihanaudy.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.example.lagujihanaudy.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.lagujihanaudy.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.example.lagujihanaudy.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.example.lagujihanaudy.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.example.lagujihanaudy.broadcast.ERROR";

    // The cache of the current list: cached copies of remote files and the saved positions.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // The running instance, for the playlist manager's static hooks; cleared in onDestroy.
    private static volatile AudioService instance;

    /** Position in play order of the track to start when PLAY names none and the list has no current one. */
    int startIndex;
    // Whether setPlaylist starts playing at startIndex
    private boolean autoPlay;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept from the last intent that carried PLAYER_TYPE, and sent with every state broadcast.
     */
    private int playerType;

    // The player and its item exist together, from the start of a track until it is let go.
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next release; methods that ask the player for position
     * or duration check it first.
     */
    private boolean prepared;
    // Where to seek once the player is prepared
    private int resumePosition;

    // A PLAY request waiting for the playlist manager to load its playlist
    private String pendingPlaylistId;
    /**
     * The requested index of the waiting PLAY; -1 lets play() choose.
     */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Bound to the main looper, so work posted from the playlist manager's thread runs on the
        // main thread, like the intents.
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A null intent or a start without an action does nothing; START_NOT_STICKY keeps the
            // system from recreating the service just to deliver one.
            return START_NOT_STICKY;
        }
        // Without the extra, the previous player type stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // STOP also drops a PLAY still waiting for its playlist, so a later load won't start
            // playback.
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                moveTo(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // The skip is passed to next() as MANUAL, unlike the TRACK_END passed from
                // onCompletion.
                moveTo(playlist.next(Playlist.Trigger.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops posted playlist hand-offs, which would otherwise run on the destroyed service.
        handler.removeCallbacksAndMessages(null);
        // Saves the current track's position before letting the player go.
        releasePlayer(true);
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // A newer instance may have taken the field already, so it is cleared only while it still
        // points here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The action strings stay private; clients get them from these getters to build intents.
     */
    String playAction() {
        return ACTION_PLAY;
    }

    String pauseAction() {
        return ACTION_PAUSE;
    }

    String stopAction() {
        return ACTION_STOP;
    }

    String previousAction() {
        return ACTION_PREVIOUS;
    }

    String nextAction() {
        return ACTION_NEXT;
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist without touching the track that plays; with autoplay on, the track at
     * startIndex starts.
     */
    void setPlaylist(Playlist p) {
        usePlaylist(p);
        // The autoplay start uses startIndex in play order and ignores the list's current track.
        if (autoPlay && p != null && p.size() > 0) {
            play(firstIndex());
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    boolean isStreaming() {
        // hasMedia() guarantees currentItem, since the two are set and cleared together.
        return hasMedia() && currentItem.source.isLiveStream();
    }

    boolean hasMedia() {
        return mediaPlayer != null;
    }

    int getSeekPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        } else if (hasMedia()) {
            // Before preparation ends, the seek is stored and applied in onPrepared without a
            // broadcast; with no player it is dropped.
            resumePosition = ms;
        }
    }

    String getTrackTitle() {
        return hasMedia() && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    /** The item being played or paused; null when nothing is loaded. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist manager (on its worker thread) after each load. Plays the track of a
     * PLAY request that waited for this playlist.
     */
    static void onPlaylistLoaded(final Playlist p) {
        final AudioService service = instance;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist a PLAY is waiting for is taken, and loads of other lists
                    // change nothing here. Because this runs on the main thread, it reads
                    // pendingPlaylistId on the same thread that sets it.
                    if (p.playlistId != null && p.playlistId.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.usePlaylist(p);
                        // A pending index of -1 falls back in play() to the list's current track
                        // or to startIndex.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist manager (on its worker thread) after an expansion. The expanded list
     * replaces the service's matching one, with the current item kept current.
     */
    static void onPlaylistExpanded(final Playlist p) {
        final AudioService service = instance;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.replacePlaylist(p);
                }
            });
        }
    }

    private void replacePlaylist(Playlist expanded) {
        // Only a different object that playlist.matches() accepts replaces the current list.
        if (playlist == null || playlist == expanded || !playlist.matches(expanded)) {
            return;
        }

        // With nothing loaded, the track to keep is the playlist's own current item.
        AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
        if (item != null && expanded.items != null) {
            // indexOf uses equals, so it misses a copy whose tags changed; the loop then looks for
            // the same url through isSameItem.
            int index = expanded.items.indexOf(item);
            for (int i = 0, count = expanded.items.size(); index == -1 && i < count; i++) {
                if (AudioItem.isSameItem(item, expanded.items.get(i))) {
                    index = i;
                }
            }
            if (index != -1) {
                expanded.setCurrentIndex(index);
            }
        }
        usePlaylist(expanded);
    }

    private void usePlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            // The new list takes the current state at once, as setState would.
            p.playbackState = state;
        }
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Any newer PLAY cancels a request still waiting for its playlist.
        pendingPlaylistId = null;

        // A request for another playlist (download and play) takes the manager's copy, or asks the
        // manager to load it and plays once onPlaylistLoaded hands it over.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            Playlist managed = Audio533438_PlaylistManager.getCurrentPlaylist();
            // The manager's current list is used directly when its id matches.
            if (managed != null && playlistId.equals(managed.playlistId)) {
                usePlaylist(managed);
            } else {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the wait, so nothing plays for this
                        // request.
                        pendingPlaylistId = null;
                    }
                }
                return;
            }
        }
        play(index);
    }

    // An invalid index means the playlist's current track, or without one the track at startIndex.
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, index -1 with current track 4 plays track 4; with no valid current track it
        // plays firstIndex().
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                index = firstIndex();
            }
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        // The loaded item goes on: a paused one resumes, a playing one is left playing.
        if (hasMedia() && AudioItem.isSameItem(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startItem(index, item);
    }

    // startIndex counts in play order, so 0 is the first track of the shuffle order when shuffling.
    private int firstIndex() {
        // With shuffle order [3, 0, 2, 1] and startIndex 0, the first track played is 3. In
        // sequential mode, or when startIndex is outside the order, startIndex is used directly as
        // a list index.
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.shuffleOrder != null
                && startIndex >= 0 && startIndex < playlist.shuffleOrder.size()) {
            return playlist.shuffleOrder.get(startIndex);
        }
        return startIndex;
    }

    // NEXT and PREVIOUS: the playlist has moved already. A playing service plays the new track;
    // otherwise only the current track changes.
    private void moveTo(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Preparing counts as active here, so a skip during preparation starts the new track at
        // once.
        if (isActive()) {
            startItem(index, item);
        } else {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            // stop() releases the player, so the next PLAY finds no media and starts the
            // playlist's current track, which is the new one.
            stop();
        }
    }

    private void startItem(int index, AudioItem item) {
        // Release comes first, so the old track's position is saved under its own url before
        // currentItem changes.
        releasePlayer(true);
        playlist.setCurrentIndex(index);
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        try {
            // Null when no cache list is registered under this name; then no cached copy is used
            // and the track starts at 0.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer no longer needs the descriptor once setDataSource returns, so it
                    // is closed on success too.
                    afd.close();
                }
            } else if (item.isCacheable() && cacheMap != null && cacheMap.isCached(item.url)) {
                mediaPlayer.setDataSource(cacheMap.getPath(item.url));
            } else if (item.isRemote() && item.url != null) {
                mediaPlayer.setDataSource(item.url);
            } else {
                fail(item);
                return;
            }
            // Live streams always start without a seek; other tracks resume from their saved
            // position.
            resumePosition = cacheMap != null && !item.source.isLiveStream() ? cacheMap.getSavedPosition(item.url) : 0;
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(item);
            return;
        }

        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent nowPlaying = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        nowPlaying.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        broadcast(nowPlaying);
        // The Preparing state tells onPrepared to start playback once the player is ready.
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // In the Stopped or Paused state, PAUSE changes nothing.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            savePosition();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // Once prepared it waits instead of starting.
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // When the player is not prepared yet, the Preparing state makes onPrepared start the
        // track.
        if (prepared) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        releasePlayer(true);
        setState(PlaybackState.Stopped);
    }

    // Stops first, so the error stays on the screen after the Stopped state clears the title.
    private void fail(AudioItem item) {
        // The message names the title, else the url, else nothing for a null item.
        String name = item == null ? "" : item.title != null ? item.title : item.url;
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, name));
        broadcast(intent);
    }

    /**
     * Completion passes false, since the saved position was just reset to 0 and saving now would
     * overwrite it with the end position.
     */
    private void releasePlayer(boolean savePosition) {
        if (mediaPlayer != null) {
            if (savePosition) {
                savePosition();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared even without a player, so hasMedia() and currentItem agree afterwards.
        currentItem = null;
        prepared = false;
        resumePosition = 0;
    }

    private void savePosition() {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Only a prepared player has a position worth saving, and live streams keep none.
        if (cacheMap != null && prepared && !currentItem.source.isLiveStream()) {
            cacheMap.setSavedPosition(currentItem.url, mediaPlayer.getCurrentPosition());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumePosition > 0) {
            // The seek happens before start(), so playback begins at the saved point.
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        // A pause during preparation left the state Paused, so the prepared player waits for
        // resume().
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Heard to its end, so the track starts from the beginning next time.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // currentItem is still set here because releasePlayer has not run yet.
        if (cacheMap != null && !currentItem.source.isLiveStream()) {
            cacheMap.setSavedPosition(currentItem.url, 0);
        }
        releasePlayer(false);

        // -1 at the end of the list with repeat off
        int index = playlist != null ? playlist.next(Playlist.Trigger.TRACK_END) : -1;
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // The next track starts directly, so the state passes straight to Preparing with no
        // Stopped broadcast between tracks.
        if (item != null) {
            startItem(index, item);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        // Stored before broadcasting, so a receiver that asks getState() sees the new value.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT for these broadcasts to match them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
