/*
 * Shows one audio playlist in a RecyclerView and drives a separately running AudioService from it,
 * through direct calls on the bound service and through action intents, while local broadcasts
 * from that service update the seek bar, time, title and play/pause buttons. Fixed playlists are
 * built at once from resource arrays. Expandable ones are loaded, expanded and saved by a playlist
 * manager service, which hands the result over through a static getter and announces it by
 * broadcast. A second bound service keeps downloaded copies of tracks, and a background task
 * reconciles its per-URL status with the playlist and with the service's current item. Binding and
 * receiver registration happen in onStart and are undone in onStop. Per-row context menus route
 * track info lookups, downloads, sharing and setting a track as a system sound, after any needed
 * permission steps.
 */
package com.syvivel.lagujihanaudy;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Registered as the click listener for the transport and mode buttons and as both adapter
 * callbacks, so row taps and row context menus come back here carrying the row index.
 */
public class Audio533438 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnContextMenuCreatedListener {
    private static boolean debugEnabled = true;

    // Keys for the activity's saved instance state
    private static final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";
    private static final String NeedRefreshActionKey = "NeedRefreshAction";
    private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";
    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
    private static final String GettingTrackInfoKey = "GettingTrackInfo";
    private static final String TrackInfoTitleKey = "TrackInfoTitle";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
    /**
     * Saves lastBadHtml, the stream URL that isNewBadHtml compares against, so it outlives
     * recreation.
     */
    private static final String LastBad7HtmlKey = "LastBad7Html";
    private static final String StatusTextKey = "StatusText";

    // Dialog IDs
    static final int TrackInfoDialogId = 2;
    /**
     * Both IDs go through the managed dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * Showing the retrieve dialog is what starts a lookup, because its prepare step creates the
     * task.
     */
    static final int RetrieveTrackInfoDialogId = 3;

    /**
     * Static, so it is shared by every instance; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Theme information
    private int toolbarColor;

    // Which item in the options menu is the refresh action
    private MenuItem refreshMenuItem;

    // Status text - used to make sure we don't overwrite useful status text
    private String statusText;

    // Index of this activity in the activity class list
    int activityIndex = -1;

    // Restoring custom non-configuration data
    private boolean retainingInstance;

    // Playlist information
    private static final long ExpandedPlaylistAgeThreshold = 86400000L;
    /**
     * File that the playlist manager loads from and saves to for this activity. loadPlaylist,
     * savePlaylist, requestPlaylistExpansion and the download-and-play load intent all pass this
     * same name.
     */
    private static final String PlaylistFilename = "Audio533438_playlist.json";
    /**
     * True when the playlist comes from the playlist manager instead of the resource arrays;
     * onRestart only reloads and onStop only saves when it is set.
     */
    private boolean playlistExpandable;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreate builds it from resources or a manager broadcast delivers one.
     * onServiceConnected may swap in the service's own matching object, so both then share one
     * instance and one shuffle order.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A sound-setting request waiting on a permission step: the code is 1, 2 or 3 for ringtone,
     * notification or alarm and the index is the track. -1 in both means nothing is pending. They
     * survive the trip to the permission or settings screen and are cleared once that step ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * applyToolbarTheme sets both tints in onCreate before any indicator uses them; the inactive
     * tint is derived from the active one.
     */
    private int activeTintColor = -536870913;
    private int inactiveTintColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is set when bindService
     * is requested, so onStart does not bind twice and onStop still unbinds a connection that has
     * not arrived yet.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    // Context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls only the share action in the options menu; shareEnabled controls the per-row share
     * entry.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; it flips every time the tick runs.
     */
    private boolean blinkVisible = false;

    private int displayRotation = -1;

    // Track to play automatically once the service is connected
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once service and playlist are both present. It and autoPlayTrack
     * are consumed by whichever of onServiceConnected and refreshPlaylistAdapter first sees both,
     * and onCreate clears it.
     */
    private boolean autoPlayPending;

    // Handle playlist display
    private boolean refreshActionNeeded;
    /**
     * showRefreshAction can run before onCreateOptionsMenu has found the refresh item; this flag
     * remembers to expand its progress view once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the info dialog should be on screen. It is saved with the instance state, so
     * onRestoreInstanceState can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Inflated when the info dialog is first created and null before that; refreshTrackInfoText
     * and the scroll code do nothing without it.
     */
    private View trackInfoView;
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState and reapplied after the
     * description text is set. showTrackInfo and prepareTrackInfoView reset it to 0 for a new
     * item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is outstanding. It is saved as a Parcelable, so after recreation the
     * retrieve dialog is shown again and the lookup restarts for the same item.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup task. It is cancelled from the progress dialog and in onDestroy, and cleared
     * when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream with exactly this URL gets empty stream info without a new request. volatile
     * makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;

    // BroadcastReceiver
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Service binder (connects activity with service)
    private AudioService audioService;
    /**
     * Takes the service object out of the binder and reconciles the playlists. An empty service
     * playlist is replaced by the activity's; a matching one replaces the activity's own; a
     * different one is left as it is. A pending autoplay runs only after this, so it plays from
     * the reconciled playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields the service, or this cast
            // fails.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the UI
            refreshPlaybackControls();

            // if we're connected, playing, and paused => blink the time view
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Update the playlist in the service to match what we're using in this activity
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one simply takes this activity's,
                // starting at index 0 with autoplay switched off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Use the service's playlist so the shuffle order stays the same
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is switched to the same object, so the rows are drawn from the
                    // playlist the service advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index wins over the generic pending flag. Each is cleared
                // after use, so a later reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators read the saved modes from preferences, so they are right even before
            // any playlist has loaded.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the service's process goes away; only the bound flag is reset here.
            serviceBound = false;
        }
    };

    // AudioCache service
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheWatcher cacheWatcher;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Points the cache service at this activity's cache file, starts a merge of the older
        // per-activity file into it, installs the watcher and then starts a sync pass.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Make the current cache file the active one
            AudioCacheService service = cacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // With a map already loaded and a different file current, the old map is
                // registered and saved under its own name before the switch. With no current name
                // at all the switch passes true; every other switch passes false.
                if (service.cacheMap != null) {
                    if (!cacheFilename.equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.setCurrentFile(cacheFilename, true);
                        } else {
                            // Save the old file, then make the new filename current.
                            AudioCacheService.registerMap(service.currentFilename, service.cacheMap);
                            service.saveCache(service.currentFilename);
                            service.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    service.setCurrentFile(cacheFilename, false);
                }
            }

            // Merge the items of the old cache file into the current one and delete it
            service = cacheService;
            String oldCacheFilename = "Audio533438_cache.dat";
            // The merge starts only when the old file exists and is not itself the current file.
            // AudioCacheLoader runs as its own service and gets the file name with
            // MERGE_AND_DELETE set.
            if (oldCacheFilename.length() > 0 && !AudioCacheService.isNotFound(service, oldCacheFilename)
                    && !oldCacheFilename.equals(service.currentFilename)) {
                Intent loaderIntent = new Intent(service, AudioCacheLoader.class);
                loaderIntent.putExtra("com.exampledev.lagujihanaudy.extra.FILENAME", oldCacheFilename);
                loaderIntent.putExtra("com.exampledev.lagujihanaudy.extra.MERGE_AND_DELETE", true);
                service.startService(loaderIntent);
            }

            // Redraw the list on every cache status change
            cacheWatcher = new CacheWatcher();
            service.listener = cacheWatcher;

            // The playlist may already be here, so sync now. When the playlist arrives later,
            // refreshPlaylistAdapter starts the sync instead.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The watcher is dropped together with the connection; onStop also detaches it from
            // the service when it is still installed.
            cacheServiceBound = false;
            cacheWatcher = null;
        }
    };
    /**
     * startCacheSync cancels the running pass before starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // The blinker
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time view between visible and invisible; startBlinking
            // and stopBlinking post and remove the tick through the blinker's handler.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // The default handler
    private final Handler uiHandler = new Handler();

    // Updates the time and progress during playback
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Shows the service's seek position in the bar and as text, and posts itself again
            // after 1000 ms only while the service reports playing, so the updates end on pause or
            // stop. A position of -1 is shown as 0:00.
            if (audioService != null && seekBar != null) {
                int position = audioService.getSeekPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Row tap from the adapter. Negative indexes are ignored; any other index starts that track.
     */
    @Override
    public final void onItemSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);
    }

    /**
     * The item ID of every entry is the row index and the group ID is the action, which
     * onContextItemSelected decodes. Download entries appear only for cacheable items that are not
     * live streams, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onContextMenuCreated(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                menu.add(14, index, 0, R.string.audio_context_menu_play);
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                    menu.add(13, index, 0, R.string.audio_context_menu_stop_download);
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                // Without an item, only the sound and share entries can follow, under a generic
                // title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Use in onActivityResult to handle the results from dialogs, etc.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // 50 is the request code of the write-settings screen opened by
        // requestWriteSettingsPermission. The result code is not used; canWriteSettings is checked
        // again instead, and when it passes the stored request continues to the storage-permission
        // step in requestSaveTrack.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The request was granted so proceed with whatever we were doing
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSaveTrack(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle button clicks
    @Override
    public void onClick(View view) {
        // Play, pause and stop act only while the service is bound. Previous and next move the
        // service when it holds this playlist, and otherwise only move the local playlist's cursor
        // and redraw the rows.
        if (view == null) {
            return;
        }

        final int id = view.getId();

        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands the service this activity's playlist first, then asks for the
                // local current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.playAction(), null, Audio533438.this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.example.lagujihanaudy.extra.TRACK_INDEX", index);
                intent.putExtra("com.example.lagujihanaudy.extra.PLAYER_TYPE", 0);
                startService(intent);

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.pauseAction(), null, Audio533438.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.stopAction(), null, Audio533438.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                intent = new Intent(audioService.previousAction(), null, Audio533438.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio533438.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                intent = new Intent(audioService.nextAction(), null, Audio533438.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes; the toast names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Decodes the entries built in onContextMenuCreated: the item ID is the track index and the
     * group ID is the action. Known groups return true even when their action had nothing to do;
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item ID of -1 carries no track index, so the superclass handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        int groupId = item.getGroupId();
        switch (groupId) {
        case 6:     // Show Track Info
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingInfoItem = audioItem;
                    // Only the item is recorded here; the lookup starts in onPrepareDialog when
                    // this dialog is shown.
                    showDialog(RetrieveTrackInfoDialogId);
                }
            }
            break;
        case 1:     // Use as Ringtone
            if (ringtoneEnabled) {
                // Without system write-settings access the user is first sent to the settings
                // screen; requestSaveTrack then handles storage access and the actual sound
                // change.
                if (canWriteSettings()) {
                    requestSaveTrack(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2:     // Use as Notification Sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSaveTrack(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3:     // Use as Alarm Sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSaveTrack(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        case 4:     // Share
            if (shareEnabled) {
                String shareText;
                Intent intent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        shareText = buildNowPlayingText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, ActivityNames.getTitle(Audio533438.this, activityIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(Audio533438.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio533438.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        case 14:    // Play
        case 15:
            playTrackAt(index);
            break;
        case 16:    // Pause
            // Pause, stop and rewind talk to the service only when it holds this playlist and the
            // chosen row is available; otherwise the selection is consumed with no effect. Pause
            // and stop act on whatever the service is playing, not on the chosen row.
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent newIntent = new Intent(audioService.pauseAction(), null, Audio533438.this, audioService.getClass());
                    startService(newIntent);
                    return true;
                }
            }
            break;
        case 17:    // Stop
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent newIntent = new Intent(audioService.stopAction(), null, Audio533438.this, audioService.getClass());
                    startService(newIntent);
                    return true;
                }
            }
            break;
        case 18:    // Rewind
            // When the service plays this playlist, rewind seeks it to 0 and also resets the
            // cache's stored position for the row's URL. For any other playlist only the stored
            // position is reset. The rows are redrawn when either happened.
            if (audioService != null && playlist != null) {
                boolean rewound = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setSavedPosition(playlist.getUrl(index), 0);
                    }
                    rewound = true;
                } else if (cacheService != null) {
                    cacheService.setSavedPosition(playlist.getUrl(index), 0);
                    rewound = true;
                }

                if (rewound) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 11:    // Download and Play
            // Download and play builds a PendingIntent holding everything AudioService needs to
            // play this row: track index, player type, playlist ID, the manager's action prefix
            // and the title when present, plus a second PendingIntent that loads the saved
            // playlist file.
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                    // Each PendingIntent gets its own request code, because PendingIntents that
                    // differ only in their extras are treated as the same one.
                    int requestCode = RequestCodes.next();

                    String title = audioItem.title;
                    Intent newIntent = new Intent("com.example.lagujihanaudy.audio.action.PLAY", null, this, AudioService.class);
                    newIntent.putExtra("com.example.lagujihanaudy.extra.TRACK_INDEX", index);
                    newIntent.putExtra("com.example.lagujihanaudy.extra.PLAYER_TYPE", 0);

                    newIntent.putExtra("com.example.lagujihanaudy.extra.PLAYLIST_ID", playlist.playlistId);
                    newIntent.putExtra("com.example.lagujihanaudy.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio533438_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        newIntent.putExtra("com.example.lagujihanaudy.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio533438_PlaylistManager.createLoadIntent(this, PlaylistFilename);
                    newIntent.putExtra("com.example.lagujihanaudy.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // getService may return null; then a toast explains and no download is
                    // started.
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, newIntent, 0);
                    if (playIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // With the cache service bound the download starts directly. Otherwise an
                    // intent starts the service with the same URL, an autoplay flag and the play
                    // intent.
                    if (cacheService != null) {
                        cacheService.download(audioItem.url, false, true, playIntent);
                    } else {
                        Intent cacheIntent = new Intent("com.exampledev.lagujihanaudy.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.exampledev.lagujihanaudy.extra.FROM_URI", audioItem.url);
                        cacheIntent.putExtra("com.exampledev.lagujihanaudy.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.exampledev.lagujihanaudy.extra.AUTOPLAY_INTENT", playIntent);
                        startService(cacheIntent);
                    }

                }
            }
            break;
        case 12:    // Download
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.queueDownload(audioItem.url);
                    } else {
                        Intent cacheIntent = new Intent("com.exampledev.lagujihanaudy.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.exampledev.lagujihanaudy.extra.FROM_URI", audioItem.url);
                        cacheIntent.putExtra("com.exampledev.lagujihanaudy.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        case 13:    // Stop Download
            // Only a download that is QUEUED or DOWNLOADING can be stopped. The cancel request
            // goes to FileDownloader with the URL, the request time and the current cache file
            // name.
            if (playlist != null && cacheService != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    AudioCacheService service = cacheService;
                    String url = audioItem.url;
                    if (service.cacheMap != null && url != null && url.length() > 0) {
                        CacheItem.Status status = service.cacheMap.getStatus(url);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                            Intent intent = new Intent("com.exampledev.lagujihanaudy.FileDownloader.action.CANCEL", null,
                                    service.getApplicationContext(), FileDownloader.class);
                            intent.putExtra("com.exampledev.lagujihanaudy.extra.FROM_URI", url);
                            intent.putExtra("com.exampledev.lagujihanaudy.extra.TIMESTAMP", System.currentTimeMillis());
                            intent.putExtra("com.exampledev.lagujihanaudy.extra.AUDIO_CACHE_FILENAME", service.currentFilename);

                            service.startService(intent);
                            return true;
                        }
                    }
                }
            }
            break;
        case 19:    // Delete Download
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(audioItem.url);
                    } else {
                        Intent cacheIntent = new Intent("com.exampledev.lagujihanaudy.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.exampledev.lagujihanaudy.extra.FROM_URI", audioItem.url);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the listeners and the list, finds this activity's index,
        // restores saved state and reads the autoplay extra, then obtains a playlist. Expandable
        // playlists are requested from the playlist manager; fixed ones are built synchronously.
        // If the manager is already busy nothing new is requested, and its result arrives later by
        // broadcast.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity's title
        setToolbarTitle(R.string.Audio533438_activity_title);

        // Display the music controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the ID from the inflated layout in place instead of giving it the
            // stub's ID. If inflation returns null, the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set button handlers
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlaybackButtons switches their
            // visibility; the other buttons only need their listener.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        playlistView = findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes never change its own size, so it
        // does not request a new layout of itself for them.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Set the activity's index
        if (activityIndex == -1) {
            // Finds this class in the activity list by full name. For example, with entries
            // {"Main", "Audio533438"} and package name p, a class named p.Audio533438 gets index
            // 1; with no match it stays -1.
            final String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            final String className = this.getClass().getName();
            final String baseClassName = getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0, count = activities.length; i < count; i++) {
                if (className.equals(baseClassName + activities[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Handle the instance state
        boolean needToGetInfo = false;
        // needToGetInfo records that a lookup was outstanding when the state was saved; it later
        // shortens the playlist's allowed age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            lastBadHtml = savedInstanceState.getString(LastBad7HtmlKey);
            pendingInfoItem = savedInstanceState.getParcelable(GettingTrackInfoKey);
            if (pendingInfoItem != null) {
                needToGetInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);

            statusText = savedInstanceState.getString(StatusTextKey);
            // Restores the last status text under the controls before any service broadcast
            // replaces it.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
            refreshActionNeeded = savedInstanceState.getBoolean(NeedRefreshActionKey);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
        }

        // Handle intent extras
        Intent intent = getIntent();
        if (intent != null) {
            // A missing AutoPlayTrack extra, or -1, means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Be sure the playlist manager is loaded
        if (!Audio533438_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only an idle manager gets a load request; a running job will broadcast its result to
            // PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // Don't attempt to refresh the playlist when retrieving track info.
                long threshold = ExpandedPlaylistAgeThreshold;
                // While the info dialog or a lookup is being restored, the age limit passed on is
                // 0 instead of the one-day value.
                if (showingTrackInfo || needToGetInfo) {
                    threshold = 0;
                }

                loadPlaylist(threshold);
            } else {
                // Not a dynamic playlist so load it from the activity's resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Fixed playlist: built from the four track resource arrays with the saved modes
                // and shown at once; no manager request follows.
                builder.playlistId = "Audio533438/playlist_974342_805983_533438";
                builder.sourceType = Playlist.PlaylistExpander.SourceType.RESOURCES;
                final Resources resources = getResources();
                builder.setResources(resources.getStringArray(R.array.Audio533438_track_files),
                    resources.getStringArray(R.array.Audio533438_track_titles),
                    resources.getStringArray(R.array.Audio533438_track_descriptions),
                    resources.getStringArray(R.array.Audio533438_track_types));
                builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // stay.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this);
            }

            // If an expansion is already running, its progress shows in the refresh action, or
            // once the menu exists.
            if (Audio533438_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the in-content ad
        AdManager.load(this, findViewById(R.id.contentAdLayout));

        // Get the current screen orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Only the rotation is recorded; a null display leaves it at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Each managed dialog is created once per activity instance; its contents are filled in
     * onPrepareDialog every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // Show the track info
        case TrackInfoDialogId: {
            // The inflated view is kept so refreshTrackInfoText and the scroll handling can reach
            // its fields later.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            return builder.setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both closing paths clear the flag, so the dialog is not brought back after
                    // recreation.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        }
        // Retrieve the track information
        case RetrieveTrackInfoDialogId: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup, forgets the item and removes the
            // dialog so it is not restored. Nothing happens when no task is recorded.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(RetrieveTrackInfoDialogId);
                    }
                }
            });
            return progressDialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced to show as an action when enabled and removed otherwise. The
     * refresh item is kept only when a refresh action is needed, and its progress starts here if
     * showRefreshAction ran before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle the share action
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Handle the refresh action
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the in-content ad when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an outstanding lookup and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles menu item selection.
     * @param item The selected menu item.
     * @return True if the item is handled; false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;

        switch (item.getItemId()) {
        // No current-track position is kept here, so this item only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved first, so refreshPlaylistAdapter can scroll back to it
            // when the expanded playlist arrives.
            savePlaybackState();
            requestPlaylistExpansion();

            handled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat items change the mode only when a playlist exists; without one they go to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.share:
            // Prefers what the service is playing: its title, unless that is the default no-track
            // text, followed by the URL of a remote item. Without service media it uses the local
            // current item, and if the text is still empty, the activity's title.
            String shareText = "";
            if (audioService != null && audioService.hasMedia()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(audioItem);
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ActivityNames.getTitle(Audio533438.this, activityIndex));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            // The mode is applied and the item is still passed on to the superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.stopAction(), null, Audio533438.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        // Returns false only when neither this switch nor the superclass handled the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before every showing of a managed dialog. For the info dialog it fills the fields; for
     * the retrieve dialog it chooses and starts the lookup task for pendingInfoItem, or removes
     * the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TrackInfoDialogId) {
            // This runs on every showDialog, so all fields are applied again.
            if (showingTrackInfo) {
                refreshTrackInfoText();
            }
        } else if (id == RetrieveTrackInfoDialogId) {
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                // Live streams use the stream task unless their URL equals lastBadHtml; then empty
                // stream info is shown without any request.
                if (audioItem.source.isLiveStream()) {
                    if (isNewBadHtml(audioItem.url)) {
                        pendingInfoItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoCallback(this, audioItem));
                        infoTask = streamTask;
                        streamTask.execute(audioItem.url);
                        return;
                    }

                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingInfoItem = audioItem;
                TrackInfoListener listener = new TrackInfoCallback(this, audioItem);

                // Assets are opened as a file descriptor here, on the main thread, and the task
                // receives the descriptor.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String file = audioItem.url;
                        // Restored before the playlist has loaded again, the folder is the one the
                        // activity's playlists are built with.
                        String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                        // For example, folder "Audio533438" and file "a.mp3" give
                        // "Audio533438/a.mp3"; a null or empty folder leaves just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened falls back to the item's basic details,
                        // posted so they appear after this prepare call returns.
                        e.printStackTrace();

                        infoTask = null;
                        pendingInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new ShowBasicTrackInfo(this, audioItem));
                        }
                        return;
                    }
                }

                // Anything that is neither a live stream nor an asset is looked up by its URL.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(audioItem.url);
                return;
            }

            // With no pending item no task starts, so the progress dialog is removed on the next
            // turn of the main loop.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(RetrieveTrackInfoDialogId);
                    }
                });
            }
        }
    }

    /**
     * Brings the track info fields into the info dialog's view when that view exists. Empty
     * sections are hidden together with their heading and rule.
     */
    void refreshTrackInfoText() {
        if (trackInfoView != null) {
            TextView textView;

            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = trackInfoTitle;
                // An empty title shows a placeholder, while the other empty fields are hidden.
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }

            View heading, line;
            textView = trackInfoView.findViewById(R.id.artist_text);

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);

            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            textView = trackInfoView.findViewById(R.id.album_text);

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);

            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            textView = trackInfoView.findViewById(R.id.year_text);

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);

            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            textView = trackInfoView.findViewById(R.id.shoutcast_text);

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);

            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            textView = trackInfoView.findViewById(R.id.description_text);

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);

            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out; ScrollView
                    // clamps scrollTo to the content height, and before layout that height can be
                    // too small.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Forgets the finished lookup, so saved state no longer asks for one.
     */
    void clearTrackInfoProgress() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Resets the info dialog's scroll position for a new item.
     */
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is prepared; the repeat submenu falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem mi;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mi = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    mi = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem mi = subMenu.findItem(menuItemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the request codes requestSaveTrack uses for ringtone, notification and
     * alarm, so a grant continues with the stored track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending state is cleared after every result, granted or denied, including codes handled
        // by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react on restart. An EXPANDED status asks for a new expansion; a
     * SAVED status reloads the file with the one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the playlist in case it has changed
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio533438_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpansion();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ExpandedPlaylistAgeThreshold);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Managed dialogs come back without being prepared: showing them again fills the info
        // dialog and starts the pending lookup.
        if (showingTrackInfo) {
            showDialog(TrackInfoDialogId);
        }
        if (pendingInfoItem != null && infoTask == null) {
            showDialog(RetrieveTrackInfoDialogId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is about to be recreated with retained data; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable(GettingTrackInfoKey, pendingInfoItem);
        }

        outState.putString(LastBad7HtmlKey, lastBadHtml);
        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is written and a restore reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
                }
            }
        }

        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReadyKey, startProgressWhenReady);
        outState.putBoolean(NeedRefreshActionKey, refreshActionNeeded);
        outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);
        outState.putString(StatusTextKey, statusText);
    }

    /**
     * Reads the player type, binds the player service, starts and binds the cache service,
     * registers the three local receivers and refreshes the controls. Each step has a guard, so it
     * is not bound or registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with BIND_AUTO_CREATE creates the player service if needed;
        // onServiceConnected does the rest.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.lagujihanaudy.audio.action.START", null, Audio533438.this, AudioService.class);
            intent.putExtra("com.example.lagujihanaudy.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the cache service, so that downloads and saves outlive the screen, and bind it;
        // bound counts from the request so onStop unbinds a pending one.
        if (!cacheServiceBound) {
            // The cache service is started as well as bound, so it keeps running after this
            // activity unbinds. bindService's return value is stored as the bound flag, so onStop
            // unbinds a request that has not connected yet.
            Intent intent = new Intent("com.exampledev.lagujihanaudy.AudioCache.action.START", null, Audio533438.this, AudioCacheService.class);
            startService(intent);
            cacheServiceBound = bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register custom intent receivers here
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this app's process; each
            // receiver is unregistered again in onStop.
            IntentFilter filter = new IntentFilter("com.example.lagujihanaudy.broadcast.STATE_CHANGED");
            filter.addAction("com.example.lagujihanaudy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.lagujihanaudy.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.lagujihanaudy.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.lagujihanaudy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagujihanaudy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.lagujihanaudy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Uses whatever service reference is present now; onServiceConnected refreshes again once
        // binding completes.
        refreshPlaybackControls();
    }

    /**
     * Saves the playlist, cancels the sync pass, unbinds both services, unregisters the receivers
     * and drops view references. The cache watcher is detached before unbinding, so the service no
     * longer calls into this activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Be sure the playlist's changes are saved
        if (playlistExpandable && !Audio533438_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        // Stop the synchronization task
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread; the sync loop also stops at its
            // next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the player service
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbind the cache service, dropping the watcher with the connection
        if (cacheServiceBound) {
            // The service's listener is cleared only when it is still this activity's watcher.
            if (cacheService != null && cacheService.listener == cacheWatcher) {
                cacheService.listener = null;
            }
            cacheWatcher = null;
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister broadcast receivers here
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

        // These views are looked up again on next use; refreshPlaybackControls fetches the seek
        // bar each time it runs.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Called with the colours taken from the toolbar; -1 as the swatch leaves the controls'
     * background as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // The text colour is always passed on; applyToolbarTheme treats -1 as a request to use the
        // theme's colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout inflated as this activity's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Second step of setting a track as a sound, after write-settings access. Without storage
     * write permission it either shows a rationale dialog first or requests the permission
     * directly, using the sound code as request code. With permission it sets the sound at once
     * and clears the pending state.
     */
    private void requestSaveTrack(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // The permission is checked by its string name; the grant result arrives in
        // onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
            // Show an explanation to the user before requesting the permission again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode is read when OK is pressed, so it still has to
                            // hold the sound code at that moment.
                            ActivityCompat.requestPermissions(Audio533438.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            }
        } else {
            int type;
            // Codes 1, 2 and 3 map to the RingtoneManager types; any other code sets nothing, but
            // the pending state is still cleared.
            switch (requestCode) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                setTrackAsSound(index, type);
                break;
            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setTrackAsSound(index, type);
                break;
            case 3:
                type = RingtoneManager.TYPE_ALARM;
                setTrackAsSound(index, type);
                break;
            default:
                break;
            }

            // We already have the permission so proceed with whatever we were doing
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens this app's
     * page of that system screen with request code 50, handled in onActivityResult; Cancel or
     * dismissing clears the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The package: URI makes the system screen open on this app's entry.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Marks the lookup finished at once, then on the main thread removes the progress dialog,
     * replaces every info field and shows the info dialog. Real stream info adds a genre line and
     * a statistics block.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(RetrieveTrackInfoDialogId);

                    String title;
                    String shoutcastInfoText = "";
                    ShoutcastInfo info = shoutcastInfo;
                    // The shared empty instance counts as no info and is recognised by identity.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        title = item.title;
                        // A genre goes below the title after a blank line: title "Radio" and genre
                        // "Jazz" give "Radio", an empty line, then "Jazz".
                        if (info.getGenre().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getGenre();
                        }

                        shoutcastInfoText = getString(info.online ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfoText;
                    // Artist, album and year are cleared so values from an earlier item do not
                    // show for this one.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Filled before showing, as TrackInfoCallback and ShowBasicTrackInfo do.
                    refreshTrackInfoText();
                    showDialog(TrackInfoDialogId);
                }});
        }
    }

    /**
     * Sets the mode on the activity's playlist, shuffling it when turned on, and mirrors it on the
     * service's playlist. The mode is then saved to preferences and the indicator is updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Update the service's playlist as well
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        // The service's playlist may be a different object from the activity's, so it is updated
        // separately.
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                // The activity's shuffle order is copied when its length equals the service's item
                // count, or the service has no items, so both play in the same order. For example,
                // an order [2, 0, 1] with three service items is copied; with four service items
                // the service shuffles on its own.
                if (this.playlist != null && this.playlist.shuffleOrder != null
                        && (p.items == null || p.items.size() == 0 || this.playlist.shuffleOrder.size() == p.items.size())) {
                    // Since both playlists have the same number of items, the
                    // activity's shuffle order can be used
                    p.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    shuffled = true;
                }

                if (!shuffled) {
                    p.shuffle();
                }
            }
        }

        // Update display
        updateShuffleIndicator(mode);

        // Persist new mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved as the enum name, which getShuffleMode turns back into the mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display toast if message not null and not ""
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and
     * uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTintColor;
                break;
            case SHUFFLE:
                color = activeTintColor;
                break;
            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, saves the
     * mode name to preferences and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint. ONE_TRACK uses the single-track icon and
     * ALL_TRACKS the plain icon, both ending with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;

            switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTintColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTintColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeTintColor;
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators are drawn from the saved modes rather than from a playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean showPause = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the button
     * argument. Back or a touch outside the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Named preferences file for the shuffle and repeat modes; the list position is kept in the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.lagujihanaudy.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, with SEQUENTIAL when none is stored. A stored name has to match a
     * constant, since valueOf throws for any other name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // These fallbacks only apply when no preferences object is returned.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same as getShuffleMode with the REPEAT_MODE key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * True for any non-null URL other than lastBadHtml; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String url) {
        // False without a cache service or a url; otherwise checks the path the service reports.
        return cacheService != null && url != null && url.length() > 0
            && new File(cacheService.getPath(url)).exists();
    }

    // Starts the cache synchronization once both the cache service and the playlist are there; a
    // pass still running for an earlier playlist is cancelled.
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            // The earlier pass is cancelled, and its loop stops at the next isCancelled check
            // between items.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask(this);
            cacheSyncTask.execute();
        }
    }

    /**
     * True when the bound service's playlist matches this activity's; whether anything is actually
     * playing is not checked.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Starts a fresh expansion. A template playlist with ID, update policy, modes and class name
     * is handed to the manager through a static setter, and the intent names the resource arrays
     * and the file. The manager is asked to save afterwards; PLAYLIST_EXPANDED or ERROR ends the
     * refresh progress shown meanwhile.
     */
    private void requestPlaylistExpansion() {
        Intent intent = new Intent("com.example.lagujihanaudy.Audio533438.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio533438_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio533438/playlist_974342_805983_533438";
        builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio533438_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource IDs are sent instead of the array contents; the manager reads the arrays
        // itself.
        intent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533438_track_files);
        intent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533438_track_titles);
        intent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533438_track_descriptions);
        intent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533438_track_types);

        intent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Turns a RingtoneManager type into its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Builds the share text: the title, then the album, artist and year that are present in
     * parentheses, then the URL for remote items. For example, title "Song", album "A" and artist
     * "B" give "Song (A, B)"; a remote item appends a space and its URL. Without a title the URL
     * alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    // Append the available parts of [album, artist, year] in parentheses.
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    // Append the file's URL to the title.
                    nowPlayingText = title.length() > 0 ? title + " " : title;
                    nowPlayingText += item.url;
                } else {
                    nowPlayingText = title;
                }
            } else {
                // The item contains no title so display its URL.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }

        // Always wrapped in the listening-to string, even when the text inside is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The view is looked up on first use and kept until onStop drops the time views' neighbours;
     * nothing happens when it is absent.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so it is saved with the instance
     * state and compared with the no-track text elsewhere.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Posts the first tick after the blinker's interval, and only when it is not already running,
     * so repeated calls do not stack ticks.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes pending ticks and makes the time visible again; it does nothing while the time view
     * has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.tick);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the control area from the service. Without a bound service holding this playlist
     * everything resets to zero and the no-track text. Otherwise the bar takes the duration and
     * position, the time texts follow, the progress updater starts while playing, and the buttons
     * match the play state.
     */
    private void refreshPlaybackControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The rows are redrawn too, so their playback icons drop any stale state.
        if (audioService == null || !isServicePlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlaybackButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasMedia()) {
            seekBar.setMax(audioService.getDuration());

            // The service's title replaces the status only when the view was dropped or the
            // default no-track text is shown, so other status text stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getTrackTitle());
            }

            int position = audioService.getSeekPosition();
            String timeText = "0:00";
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(timeText);

            timeText = "0:00";
            int totalTime = audioService.getDuration();
            // A duration of -1 is shown as 0:00.
            if (totalTime != -1) {
                timeText = TimeFormatter.format(totalTime);
            }
            setTotalTimeText(timeText);

            // Starts the one-second updater; progressUpdater then keeps posting itself while
            // playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Only user drags seek, and only when the service holds this playlist; otherwise just the
        // time text follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isServicePlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        updatePlaybackButtons(audioService.isPlaying());
    }

    /**
     * Stores, in the activity's own preferences, the first fully visible row, 0 when there is
     * none, and, with a playlist, its playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Without the menu item yet, only the wish is recorded; onCreateOptionsMenu starts the
     * progress once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and also drops a request that was still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Below VERSION_CODES.M there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the sound type. It refuses
     * with a toast when external storage is not mounted, there is no playlist or item, the item is
     * a live stream, or the type is ringtone on a device without telephony.
     */
    private void setTrackAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (!audioItem.source.isLiveStream()) {
                        // Notification and alarm sounds need no telephony; only the ringtone does.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.lagujihanaudy.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.example.lagujihanaudy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.lagujihanaudy.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local cursor, then starts the track on the service using this activity's playlist.
     * The item is looked up through the adapter's playlist; without an item or a service only the
     * cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            audioItem = adapter.playlist.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            // Be sure to set the service's playlist to the local playlist in case
            // it's not the same as the activity's.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.playAction(), null, Audio533438.this, audioService.getClass());
            intent.putExtra("com.example.lagujihanaudy.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes the next title update look it up again.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind and the method returns;
            // onServiceConnected refreshes the controls once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // The service's connection has already happened so force an update
            refreshPlaybackControls();
        }
    }

    /**
     * -1 takes the active tint from the toolbar theme's primary colour, any other value is used as
     * given, and the inactive tint is derived from it. Transport buttons and time and title texts
     * get the active tint, the mode indicators the inactive one.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeTintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeTintColor = color;
        }

        // Without a toolbar theme attribute the inactive tint stays equal to the active one.
        inactiveTintColor = activeTintColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), activeTintColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTintColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTintColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTintColor);
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver request an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.lagujihanaudy.Audio533438.PlaylistManager.action.LOAD", null,
            Audio533438.this, Audio533438_PlaylistManager.class);
        intent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then starts a cache
     * sync, scrolls to the saved row and handles a pending autoplay when the service is already
     * connected.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // A new playlist is synchronized with the cache when the cache service is there
        startCacheSync();

        // Scroll to the last displayed position in the playlist
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The row saved by savePlaybackState is restored, with 0 when none was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service the autoplay values stay set, so onServiceConnected can act on them
        // later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is active, or when it
                // is paused on a different playlist. autoPlayTrack is cleared either way.
                if (audioService.isActive() || audioService.isPaused() && !servicePlaylistMatches) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !servicePlaylistMatches) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * The playlist goes to the manager through a static setter, because the intent only carries
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.lagujihanaudy.Audio533438.PlaylistManager.action.SAVE", null, this,
            Audio533438_PlaylistManager.class);
        intent.putExtra("com.example.lagujihanaudy.PlaylistManager.extra.FILENAME", PlaylistFilename);
        Audio533438_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist the new one is simply set. Otherwise the new playlist takes
        // over the service's current track, and the service's playback state, before it is handed
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = this.playlist;
                // "same" means the activity still holds the service's playlist, either the same
                // object or one with equal fields. In that case the new playlist takes the
                // service's current index, which may have moved on since the file was saved.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ValueUtils.areEqual(servicePlaylist.title, current.title)
                                || !ValueUtils.areEqual(servicePlaylist.playlistId, current.playlistId)
                                || !ValueUtils.areEqual(servicePlaylist.updatePolicy, current.updatePolicy)
                                || !ValueUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ValueUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ValueUtils.areEqual(servicePlaylist.className, current.className)
                                || !ValueUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !ValueUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
                                || !ValueUtils.areEqual(servicePlaylist.items, current.items)
                                || !ValueUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    // When the activity no longer holds the service's playlist, only a new
                    // playlist that matches the service's is adjusted; any other one is left
                    // untouched and not handed to the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the one being played.
                    // Otherwise the new playlist is searched, first by item equality and then by
                    // URL ignoring case, so an item whose only change is URL letter case is still
                    // found.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, count = newPlaylist.items.size(); i < count; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                // Fall back to matching the track's URL
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    for (int i = 0, count = newPlaylist.items.size(); i < count; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // When the activity still holds the service's playlist, the new one takes the
                // service's index directly, if that index is valid in it.
                if (same && newPlaylist.isValidIndex(servicePlaylist.getCurrentIndex())) {
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }

                // The service's state is stored on the playlist so rows can show it.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Title reported to analytics by the base class; the next method gives the activity type.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533438_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent candidates come from the same activity list used to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Listen for local broadcasts from the SetRingtoneService service.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.lagujihanaudy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.lagujihanaudy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Listen for local broadcasts from the PlaylistManager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * A loaded or expanded playlist replaces the activity's, a missing file leads to an
         * expansion request, and an expansion error stops the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the audio service is using the local playlist before replacing it.
                boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(Audio533438.this.playlist));

                // Modes come from preferences and overwrite what the delivered playlist carries.
                // servicePlaylistMatches was computed against the playlist being replaced: when
                // the service had none or held that one, it is switched to the new playlist below.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio533438_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio533438.this.playlist = playlist;

                    // Apply the shuffle and repeat modes from the preferences.
                    Audio533438.this.playlist.repeatMode = repeatMode;
                    Audio533438.this.playlist.shuffleMode = shuffleMode;

                    // Order matters: the service's current track is carried over before the
                    // adapter, the indicators and the service switch to the new object.
                    syncServicePlaylist(Audio533438.this.playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Saved again so the file carries the modes just applied.
                    savePlaylist();

                    // Keep the audio service on the local playlist so the shuffle order stays consistent.
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(Audio533438.this.playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackControls();

                    // if we're connected, playing, and paused => blink the time view
                    if (audioService != null && isServicePlayingPlaylist()
                       && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // No usable saved file, so the playlist is built by expansion.
            if ("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpansion();
                return;
            }

            // Same as a load, except nothing is saved here, since the expansion request already
            // asked the manager to save, and the refresh progress is stopped even when no playlist
            // came back.
            if ("com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(Audio533438.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio533438_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio533438.this.playlist = playlist;
                    Audio533438.this.playlist.repeatMode = repeatMode;
                    Audio533438.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio533438.this.playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(Audio533438.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            // Only an ERROR broadcast with a status extra acts, and of its statuses only
            // ERROR_EXPANDING changes the UI.
            if (!"com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.lagujihanaudy.Audio533438.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.lagujihanaudy.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Listen for local broadcasts from the AudioCacheService.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Listen for local broadcasts from the AudioService service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates controls from player broadcasts, but only while the service holds this playlist;
         * broadcasts about another playlist are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.example.lagujihanaudy.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.lagujihanaudy.extra.STATE");
                // The STATE extra must hold a PlaybackState name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    // Preparing already shows the pause button and clears the time, so a new track
                    // looks started before it plays.
                    updatePlaybackButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlaybackButtons(false);
                    stopBlinking();

                    // Clear the title text so a message from a remote player can be shown.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                case Playing:
                    // Playing rebuilds the whole control area, which also restarts the one-second
                    // progress updater.
                    refreshPlaybackControls();
                    updatePlaybackButtons(true);
                    stopBlinking();
                    break;
                // Paused keeps the position on screen and makes the time blink.
                case Paused:
                    updatePlaybackButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Update the playback icons in the playlist view.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.lagujihanaudy.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is only updated while it is still referenced; onStop drops it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.lagujihanaudy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.example.lagujihanaudy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.example.lagujihanaudy.extra.NOW_PLAYING_TEXT");

                // If nowPlaying is null or "" then set it to the default.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // While stopped with a custom status shown, a new now-playing text is blanked
                    // so that status is not overwritten by it.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitleText(nowPlaying);
            } else if (!"com.example.lagujihanaudy.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.lagujihanaudy.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; an error without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.example.lagujihanaudy.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Set as the cache service's listener while connected. Status changes also come from worker
     * threads, so the list is redrawn on the main thread.
     */
    final class CacheWatcher implements StatusListener {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Posting keeps notifyDataSetChanged on the main thread; key and status are not used,
            // and the whole list is redrawn.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlistView != null) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Reconciles the cache service's per-URL status with the playlist off the main thread, reading
     * the activity's fields directly. The result tells onPostExecute whether any status changed
     * and the rows need a redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the activity strongly for the lifetime of the task.
         */
        Audio533438 activity;

        private CacheSyncTask(Audio533438 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updatedAdapter = false;

            // The playlist must be loaded in order to synchronize the cache.
            if (activity.playlist != null && activity.cacheService != null) {
                // Read-only storage still counts as available, since the checks only need to see
                // that a cached file exists.
                String externalStorageState = Environment.getExternalStorageState();
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Queued downloads are restarted only when NetworkChecker allows network use.
                boolean useNetwork = NetworkChecker.isAllowed();

                // With the player service present, playing state is reconciled too; without it
                // only the pinned and downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem sourceItem;
                    if (isCurrentPlaylist) {
                        sourceItem = activity.audioService.getCurrentItem();
                    } else {
                        sourceItem = AudioItem.empty();
                    }

                    // Update the cache status for each item in the playlist.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // Normalized URLs are compared ignoring case; an item or source
                            // without a URL never counts as the source.
                            boolean isSourceItem = sourceItem != null && item.url != null && sourceItem.url != null
                                    ? AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(sourceItem.url))
                                    : false;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Pinned entries lose their pin when storage is unavailable or the
                                // file is gone. Unpinned DOWNLOADED entries are pinned when the
                                // file is there, and otherwise fall back to NONE.
                                if (cacheItem.pinned) {
                                    // Be sure the cached file still exists.
                                    if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.url))) {
                                        activity.cacheService.setPinned(url, false);
                                        updatedAdapter = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.url)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    updatedAdapter = true;
                                }

                                CacheItem.Status cacheStatus = cacheItem.status;
                                // A QUEUED cacheable non-live item is queued again. PLAYING or
                                // STREAMING entries that are not the service's current item become
                                // STOPPED.
                                if (useNetwork && cacheStatus == CacheItem.Status.QUEUED) {
                                    // Restart downloads whose status is QUEUED
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isSourceItem)) {
                                    // Stop items which the service is not playing
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    updatedAdapter = true;
                                }
                            }

                            // Give the item that the service is playing or has paused the matching status.
                            if (isCurrentPlaylist && isSourceItem) {
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                } else {
                                    // In any other service state, such as stopped, the status set
                                    // above is left as it is.
                                    continue;
                                }
                                activity.cacheService.setStatus(url, status);
                                updatedAdapter = true;
                            }
                        }
                    }
                } else {
                    // Update the cache status for each item in the playlist.
                    int count = activity.playlist.size();
                    // Same pin checks as above, without touching playing state; entries that need
                    // no change are skipped with continue.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // Be sure the cached file still exists.
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.url)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.url)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                updatedAdapter = true;
                            }
                        }
                    }
                }
            }

            // True when at least one status or pin changed during the pass.
            return Boolean.valueOf(updatedAdapter);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updatedAdapter) {
            // Only update the playlist's adapter if the task hasn't been cancelled
            // and if at least one cache item was updated.
            if (!isCancelled() && updatedAdapter && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
