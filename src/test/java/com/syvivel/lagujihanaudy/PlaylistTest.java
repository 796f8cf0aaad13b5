/*
 * Checks Audio533438_PlaylistManager, the service that loads, expands, saves and cancels playlists
 * on request intents, along with Playlist's expansion and next/previous rules. Requests are
 * explicit intents whose action and extras carry string prefixes; run() starts one and lets the
 * host settle, after which status() asks the manager for its status. The recorder turns each local
 * broadcast into a short name, with ":" and the STATUS extra when present, e.g.
 * "PLAYLIST_NOT_LOADED:NOT_FOUND". drain() hands over those names in arrival order and empties the
 * list, so each assertion sees only what the last steps sent.
 */
package com.syvivel.lagujihanaudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String MANAGER_PREFIX = "com.example.lagujihanaudy.Audio533438.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.example.lagujihanaudy.PlaylistManager.extra.";
    private static final String FILE = "Audio533438_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<>();
    private AppHost host;
    private LocalServer server;

    /**
     * Cutting the action by prefix length works because the filter admits only actions built from
     * that prefix.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
            seen.add(intent.getAction().substring((MANAGER_PREFIX + "broadcast.").length()) + (status != null ? ":" + status : ""));
        }
    };

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER_PREFIX + "broadcast." + broadcast);
        }
        // Registered with the application before each test and removed in tearDown, so no recorder
        // outlives its test.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null) {
            // Closing releases any held request and stops the server, freeing port 18089 for the
            // next test.
            server.close();
        }
    }

    private List<String> drain() {
        List<String> copy = new ArrayList<>(seen);
        seen.clear();
        return copy;
    }

    private PlaylistStatus status() {
        return Audio533438_PlaylistManager.getStatus(app);
    }

    private Intent request(String action, String file, long maxAge) {
        Intent intent = new Intent(MANAGER_PREFIX + "action." + action, null, app, Audio533438_PlaylistManager.class);
        if (file != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", file);
        }
        // A negative maxAge omits the extra, as a null file omits FILENAME, so tests can check how
        // the manager handles a missing value.
        if (maxAge >= 0) {
            intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAge);
        }
        return intent;
    }

    private void run(Intent intent) {
        app.startService(intent);
        host.settle();
    }

    private static Playlist playlist(Context context, String... types) {
        // Every text argument of item i is "t" + i and its kind comes from types, e.g.
        // playlist(app, "asset", "remote") gives two items, t0 and t1.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = "t" + i;
        }
        builder.setResources(names, names, names, types);
        builder.playlistId = "list";
        return builder.build();
    }

    private static List<Object> fields(Playlist p) {
        // Everything a save must carry over, including shuffle order and current index, so one
        // equals() compares a saved and a loaded playlist field by field.
        return Arrays.asList(p.playlistId, p.title, p.folder, p.kind, p.baseDir, p.suffix, p.className, p.items,
                p.shuffleOrder, p.shuffleMode, p.repeatMode, p.updatePolicy, p.sourceType, p.getCurrentIndex());
    }

    private String row(Audio533438 activity, int i) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(i);
        host.settle();
        return String.valueOf(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                .findViewById(R.id.row_title)).getText());
    }

    @Test
    public void startLoadsExpandsRefreshesReloadsAndSaves() {
        ActivityController<Audio533438> controller = Robolectric.buildActivity(Audio533438.class).setup();
        Audio533438 activity = controller.get();
        host.settle();
        // The first start finds no saved file, so it expands the list instead and then saves it,
        // in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), drain());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath(FILE).exists());
        // The adapter must hold the manager's current playlist object itself, not a copy.
        Playlist expanded = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        assertSame(Audio533438_PlaylistManager.getCurrentPlaylist(), expanded);
        assertEquals(6, expanded.size());
        assertEquals("Track Three", row(activity, 4));
        // Row 5's item, kept to compare with the loaded copy later.
        AudioItem listed = expanded.getItem(5);
        assertEquals(Arrays.asList("Track Four", "Two more tones.", "track_four.wav", AudioItem.Source.ASSET),
                Arrays.asList(listed.title, listed.description, listed.url, listed.source));
        assertEquals(AudioItem.Source.LIVE_STREAM, expanded.getItem(3).source);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), drain());

        controller.stop();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), drain());
        controller.restart().resume();
        host.settle();
        // A restart now finds the saved file fresh and loads it, then saves again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), drain());
        Playlist loaded = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        // Loading makes new objects with equal items, not the expanded ones.
        assertTrue(loaded != expanded && loaded.getItem(5).equals(listed));
        controller.pause().stop().destroy();
        host.settle();
    }

    @Test
    public void saveThenLoadBackEqualFreshOrStale() throws Exception {
        Playlist saved = playlist(app, "asset", "remote", "stream");
        saved.title = "T";
        saved.kind = "k";
        saved.baseDir = "b";
        saved.suffix = "s";
        saved.className = "c";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.getItem(1).album = "al";
        saved.getItem(1).artist = "ar";
        saved.getItem(1).year = "1999";
        // Every field is moved off its default, so a field that the save or load drops shows up in
        // fields().
        saved.setCurrentIndex(2);
        // SAVE writes whatever playlist is current, so it is set first.
        Audio533438_PlaylistManager.setCurrentPlaylist(saved);
        run(request("SAVE", FILE, -1));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), drain());

        Audio533438_PlaylistManager.setCurrentPlaylist(null);
        run(request("LOAD", FILE, DateUtils.DAY_IN_MILLIS));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), drain());
        Playlist loaded = Audio533438_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != saved);
        assertEquals(fields(saved), fields(loaded));

        // Two days old: stale for the one-day limit, fine without a limit
        File file = app.getFileStreamPath(FILE);
        // Backdating the file two days makes it older than the one-day MAX_AGE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        Audio533438_PlaylistManager.setCurrentPlaylist(null);
        run(request("LOAD", FILE, DateUtils.DAY_IN_MILLIS));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), drain());
        // A stale file is not loaded, so the current playlist stays null.
        assertNull(Audio533438_PlaylistManager.getCurrentPlaylist());
        run(request("LOAD", FILE, -1));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), drain());
        // createLoadIntent's request loads the same two-day-old file as FRESH.
        run(Audio533438_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(fields(saved), fields(Audio533438_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void errorsEndInTheirStatusAndBroadcast() {
        run(request("LOAD", FILE, 0));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        run(request("LOAD", null, 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        run(request("EXPAND", FILE, -1));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        run(request("SAVE", FILE, -1));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        // A missing file is reported as NOT_LOADED, while the other three failures come as ERROR
        // broadcasts carrying their status.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_LOADING", "ERROR:ERROR_EXPANDING",
                "ERROR:ERROR_SAVING"), drain());
        assertTrue(!app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelDropsALoadUnderWay() throws Exception {
        // The saved file is a pipe, so the load waits until the test writes it
        File file = app.getFileStreamPath(FILE);
        file.getParentFile().mkdirs();
        // mkfifo makes a named pipe; opening it for reading blocks until a writer opens it, which
        // keeps the load in LOADING.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes a save would write, prepared now and pushed into the pipe after the cancel.
        new Playlist.PlaylistLoader(playlist(app, "asset")).write(new DataOutputStream(bytes));
        host.waitForBackground = false;
        app.startService(request("LOAD", FILE, 0));
        host.settleUntil(() -> status() == PlaylistStatus.LOADING);
        run(request("CANCEL", null, -1));
        // CANCEL stops the manager service itself while its load is still blocked.
        assertNull(host.service(Audio533438_PlaylistManager.class));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.toByteArray());
        }
        // Writing the pipe unblocks the load, which ends in CANCELLED_LOADING without setting a
        // playlist.
        host.settleUntil(() -> status() == PlaylistStatus.CANCELLED_LOADING);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        host.settleUntil(() -> !seen.isEmpty());
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), drain());
        assertNull(Audio533438_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void plsAndM3uEntriesExpandIntoTheirTracks() throws Exception {
        // Entries are written out of order; the expansion lists them by their numbers, File1
        // first.
        String pls = "[playlist]\nNumberOfEntries=2\nFile2=" + LocalServer.BASE + "/live\nTitle2=Live\nLength2=-1\n"
                + "File1=" + LocalServer.BASE + "/remote_track.wav\nTitle1=Remote\nLength1=5\nVersion=2\n";
        server = new LocalServer().answer("/list.pls", 200, "audio/x-scpls", pls.getBytes("UTF-8"));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = "Audio533438";
        String[] files = {LocalServer.BASE + "/list.pls", "track_one.wav", "more_tracks.m3u"};
        String[] types = {"playlist", "asset", "playlist"};
        // Each expanded track takes the description of the entry it came from, so both PLS tracks
        // get d0 and both M3U tracks d2, while an asset entry stays one item titled by its file
        // name.
        Playlist p = expander.populate(files, files, new String[]{"d0", "d1", "d2"}, types).build();
        List<String> got = new ArrayList<>();
        for (AudioItem item : p.items) {
            got.add(item.title + "|" + item.url + "|" + item.source + "|" + item.description);
        }
        assertEquals(Arrays.asList(
                "Remote|" + LocalServer.BASE + "/remote_track.wav|REMOTE_FILE|d0",
                "Live|" + LocalServer.BASE + "/live|LIVE_STREAM|d0",
                "track_one.wav|track_one.wav|ASSET|d1",
                "Track Three|track_three.wav|ASSET|d2",
                "Track Four|track_four.wav|ASSET|d2"), got);
        // Index 1 of the expanded list is available, while an unexpanded "playlist" item is not.
        assertTrue(p.isAvailable(1) && !playlist(app, "playlist").isAvailable(0));

        // A list the server does not have gives no playlist
        files[0] = LocalServer.BASE + "/missing.pls";
        // A 404 for the PLS makes build() return null for the whole list.
        assertNull(new Playlist.PlaylistExpander(app).populate(files, files, files, types).build());
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndShuffleOrder() {
        // Three items, indices 0 to 2, stepped under each repeat and shuffle combination.
        Playlist p = playlist(app, "asset", "asset", "asset");
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(1);
        assertEquals(2, p.next(Playlist.Trigger.MANUAL));
        // With repeat OFF a track end at the last index gives -1 and leaves the index at 2, after
        // the manual next moved it from 1.
        assertEquals(-1, p.next(Playlist.Trigger.TRACK_END));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // previous() at 0 with OFF stays at 0 rather than wrapping.
        assertEquals(0, p.previous());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on a track end, while previous() and a manual next still
        // step and wrap, 0 to 2 and back to 0.
        assertEquals(0, p.next(Playlist.Trigger.TRACK_END));
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.Trigger.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.next(Playlist.Trigger.TRACK_END));
        assertEquals(2, p.previous());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // In SHUFFLE the steps follow shuffleOrder [2, 0, 1] from current index 2: next gives 0
        // then 1, and the track end wraps to 2 under ALL_TRACKS.
        assertEquals(0, p.next(Playlist.Trigger.MANUAL));
        assertEquals(1, p.next(Playlist.Trigger.MANUAL));
        assertEquals(2, p.next(Playlist.Trigger.TRACK_END));
        assertEquals(1, p.previous());
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Current is now 1, the last shuffle entry, so with OFF its track end gives -1.
        assertEquals(-1, p.next(Playlist.Trigger.TRACK_END));
        p.setCurrentIndex(2);
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.Trigger.MANUAL));
    }
}
