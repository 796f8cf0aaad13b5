/*
 * Robolectric tests of the audio cache against a LocalServer. They cover downloads started from
 * the playlist's context menu (their broadcasts, notification and files), the cache map's
 * persistence and its reconciliation with files, and the FileDownloader service on its own. Each
 * test builds an AppHost first, then the server and the broadcast receivers, and drives the
 * activity through the host so services, loopers and tasks run to completion. A download is
 * stopped midway by holding the server's response and releasing it later.
 */
package com.syvivel.lagujihanaudy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The remote track on the local server, used as the cache key throughout.
     */
    private static final String URL = LocalServer.BASE + "/remote_track.wav";
    /**
     * The prefix of every broadcast action and extra name the app uses.
     */
    private static final String PREFIX = "com.exampledev.lagujihanaudy.";
    /**
     * The playlist row that every context menu choice acts on. The row's status text is checked
     * against the cache status at URL, so this row must hold that item.
     */
    private static final int ROW = 2;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * 5 << 20 = 5,242,880 bytes, filled from Random(1), so the content is the same on every run
     * and large enough to arrive over several progress reports.
     */
    private final byte[] body = new byte[5 << 20];
    /**
     * The STATUS extra of each status-change broadcast, in arrival order.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<Intent> downloaderBroadcasts = new ArrayList<>();
    private AppHost host;
    private LocalServer server;
    private ActivityController<Audio533438> controller;

    @Before
    public void setUp() throws Exception {
        // The host comes first: its constructor clears the LocalBroadcastManager instance, so
        // receivers registered before it would miss the app's broadcasts.
        host = new AppHost();
        new Random(1).nextBytes(body);
        server = new LocalServer().answer("/remote_track.wav", 200, "audio/wav", body)
                .answer("/page.html", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        listen(i -> statuses.add(i.getStringExtra(PREFIX + "extra.STATUS")), PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        listen(downloaderBroadcasts::add, PREFIX + "FileDownloader.broadcast.DOWNLOADING", PREFIX + "FileDownloader.broadcast.PROGRESS",
                PREFIX + "FileDownloader.broadcast.DOWNLOADED", PREFIX + "FileDownloader.broadcast.CANCELLED",
                PREFIX + "FileDownloader.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Registers one local receiver for all the given actions and passes each intent it receives to
     * sink.
     */
    private void listen(java.util.function.Consumer<Intent> sink, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sink.accept(intent);
            }
        }, filter);
    }

    private Audio533438 start() {
        // setup() takes the activity from create through resume; settle then lets the bindings and
        // the first tasks finish.
        controller = Robolectric.buildActivity(Audio533438.class).setup();
        host.settle();
        return controller.get();
    }

    /**
     * Null while the cache service is not running.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private CacheItem.Status status() {
        return cache().cacheMap.getStatus(URL);
    }

    private String rowStatus(Audio533438 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Settled first so the row shows the latest status.
        host.settle();
        return String.valueOf(((TextView) list.findViewHolderForAdapterPosition(ROW).itemView
                .findViewById(R.id.row_status)).getText());
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /** Starts a download from the context menu and stops it half way. */
    private Audio533438 startHeld(int menuItem) {
        Audio533438 activity = start();
        // Holding the response keeps the download midway.
        server.hold("/remote_track.wav");
        // Turned off so settle does not wait on the downloader's background looper while the
        // transfer stays open.
        host.waitForBackground = false;
        host.chooseFromContextMenu(activity, ROW, menuItem);
        // Returns once the notification shows progress above zero, so part of the body has
        // arrived.
        host.settleUntil(() -> status() == CacheItem.Status.DOWNLOADING && notification() != null
                && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        return activity;
    }

    private void download(Audio533438 activity) {
        host.chooseFromContextMenu(activity, ROW, R.string.audio_context_menu_download);
        host.settleUntil(() -> status() == CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void downloadFillsCacheFolderWithNotification() throws Exception {
        Audio533438 activity = startHeld(R.string.audio_context_menu_download);
        assertEquals("DOWNLOADING", rowStatus(activity));
        Notification shown = notification();
        assertEquals(app.getString(R.string.status_downloading), shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification's maximum is the full 5,242,880-byte length.
        assertEquals(body.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The download goes on while the screen is away.
        controller.pause().stop();
        // Released only after the screen has stopped, so the rest of the download runs with no
        // screen showing.
        server.release();
        host.settleUntil(() -> status() == CacheItem.Status.DOWNLOADED && notification() == null);
        controller.start().resume();
        // Exactly one broadcast per status, with none repeated.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        File file = new File(cache().getPath(URL));
        assertEquals(new File(cache().cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isCached(URL));
        assertNull(notification());
        assertEquals("DOWNLOADED", rowStatus(activity));
        // A single recorded Accept header shows the whole file came in one request.
        assertEquals("[audio/*]", server.acceptHeaders.toString());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        Audio533438 activity = startHeld(R.string.audio_context_menu_download_and_play);
        // Only the cached file is known to the player, not the URL
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().getPath(URL)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        server.release();
        host.settleUntil(() -> status() == CacheItem.Status.DOWNLOADED);
        // Half a second on the clock lets the player prepare and start.
        host.advance(500);
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(URL, audio.getCurrentItem().url);
        assertEquals("Remote Track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // Once cached, the same choice plays it at once
        activity.findViewById(R.id.stop).performClick();
        host.settle();
        assertFalse(host.service(AudioService.class).isPlaying());
        // The item is cached now, so only a clock step follows, with no wait for a status change.
        host.chooseFromContextMenu(activity, ROW, R.string.audio_context_menu_download_and_play);
        host.advance(500);
        assertTrue(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void stopDownloadCancelsWithoutFile() {
        Audio533438 activity = startHeld(R.string.audio_context_menu_download);
        // Read while the partial download is under way, to check afterwards that cancelling
        // removed the file.
        String path = cache().getPath(URL);
        host.chooseFromContextMenu(activity, ROW, R.string.audio_context_menu_stop_download);
        // Released after the cancel so the download blocked on the held response can go on and
        // end.
        server.release();
        host.settleUntil(() -> status() == CacheItem.Status.CANCELLED);
        assertFalse(new File(path).exists());
        // Settling again checks that no later broadcast moves the status on from CANCELLED.
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, status());
        assertFalse(cache().isCached(URL));
        assertEquals("CANCELLED", rowStatus(activity));
    }

    @Test
    public void deleteDownloadRemovesFile() {
        Audio533438 activity = start();
        download(activity);
        // Downloading it again finds it cached and leaves no notification
        host.chooseFromContextMenu(activity, ROW, R.string.audio_context_menu_download);
        assertNull(notification());
        String path = cache().getPath(URL);
        // Deleting needs no network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.chooseFromContextMenu(activity, ROW, R.string.audio_context_menu_delete_download);
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(URL));
        // After a delete the item is READY rather than NONE, and its row shows no status text.
        assertEquals(CacheItem.Status.READY, status());
        assertEquals("", rowStatus(activity));
    }

    @Test
    public void cacheSurvivesRestartAndOldFileIsMerged() throws Exception {
        // An item recorded under the old map file name, with a saved position of 1234.
        String old = LocalServer.BASE + "/old.wav";
        AudioCacheMap oldMap = new AudioCacheMap(null);
        oldMap.setSavedPosition(old, 1234);
        AudioCacheSaver.writeMap(app, "Audio533438_cache.dat", oldMap);
        Audio533438 activity = start();
        // The old file is gone once the activity has started; the saved position checked at the
        // end shows its content was kept.
        assertFalse(app.getFileStreamPath("Audio533438_cache.dat").exists());
        download(activity);
        controller.pause().stop().destroy();
        // A new process: the started cache service goes too
        cache().stopSelf();
        // Settling lets the host's binding go after the stopSelf, so cache() returns null until
        // the next start.
        host.settle();
        assertNull(cache());
        AudioCacheService.registerMap("audio_cache.dat", null);

        activity = start();
        // Waits until the new service reports the file as cached again.
        host.settleUntil(() -> cache().isCached(URL));
        assertTrue(cache().isCached(URL));
        assertEquals(1234, cache().cacheMap.getSavedPosition(old));
        assertEquals("DOWNLOADED", rowStatus(activity));
    }

    @Test
    public void syncOnConnectingReconcilesWithFiles() throws Exception {
        // A real file in the cache directory, which the first case expects the sync to find.
        File file = new File(new AudioCacheMap(null).getDirectory(), "kept.wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        // pinned, file there: cached after the sync, status
        Object[][] cases = {{false, true, true, CacheItem.Status.DOWNLOADED}, {false, false, false, CacheItem.Status.NONE},
                {true, false, false, CacheItem.Status.DOWNLOADED}};
        // Trace: case 1 keeps the file and expects it cached and DOWNLOADED. Case 2 deletes it, so
        // the unpinned item falls to NONE. Case 3 runs with the file still gone but pinned, so it
        // stays DOWNLOADED though not cached.
        for (Object[] testCase : cases) {
            // Nothing recreates the file, so once deleted it stays missing for every later case.
            if (!(Boolean) testCase[1]) {
                file.delete();
            }
            // The map the process holds when the screen connects
            AudioCacheMap map = new AudioCacheMap(null);
            map.setPath(URL, file.getPath());
            map.setStatus(URL, CacheItem.Status.DOWNLOADED);
            map.setDownloaded(URL, (Boolean) testCase[0]);
            // Registered before start(), so the service that connects to the screen finds this
            // map.
            AudioCacheService.registerMap("audio_cache.dat", map);
            start();
            assertEquals(testCase[2], cache().isCached(URL));
            assertEquals(testCase[3], status());
            controller.pause().stop().destroy();
            // Stopped after each case so the next start gets a new service instance.
            cache().stopSelf();
            host.settle();
        }
    }

    /**
     * Builds a FileDownloader start from a path on the local server to a target path with an
     * overwrite flag; text/html is refused.
     */
    private Intent downloaderIntent(String path, String toPath, boolean overwrite) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", LocalServer.BASE + path);
        intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        intent.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(PREFIX + "extra.OVERWRITE", overwrite);
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    /**
     * Returns the actions received since the last call with the prefix cut off, then empties the
     * list, so each check sees only new broadcasts.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : downloaderBroadcasts) {
            actions.add(intent.getAction().substring((PREFIX + "FileDownloader.broadcast.").length()));
        }
        downloaderBroadcasts.clear();
        return actions;
    }

    @Test
    public void fileDownloaderAlone() throws Exception {
        // No activity is started here; the service is started directly and the host delivers the
        // intent.
        File dir = app.getExternalFilesDir(null);
        app.startService(downloaderIntent("/remote_track.wav", dir.getPath(), true));
        host.settle();
        File named = new File(dir, "remote_track.wav");
        // Taken before actions() below empties the list; index 1 is the first PROGRESS.
        Intent progress = downloaderBroadcasts.get(1);
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(body.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        // 2 << 20 = 2,097,152 bytes, so the first progress report comes after at least 2 MiB.
        assertTrue(progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0) >= 2 << 20);
        assertArrayEquals(body, Files.readAllBytes(named.toPath()));
        assertEquals("[audio/*]", server.acceptHeaders.toString());

        // A refused MIME type
        File page = new File(dir, "page.wav");
        // The page answers text/html, which is on the refused list, so ERROR follows DOWNLOADING
        // and no file is written.
        app.startService(downloaderIntent("/page.html", page.getPath(), true));
        host.settle();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertFalse(page.exists());

        // overwrite false keeps the file and asks nothing
        Files.write(named.toPath(), new byte[]{1});
        app.startService(downloaderIntent("/remote_track.wav", named.getPath(), false));
        host.settle();
        // With the 1-byte file present and overwrite false, DOWNLOADED comes straight away.
        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertEquals(1, named.length());
        // Still two requests, one for the track and one for the page, so this start made none.
        assertEquals(2, server.acceptHeaders.size());

        // A cancel for another URL is ignored, one for this URL stops it and not the download queued behind
        server.hold("/remote_track.wav");
        host.waitForBackground = false;
        app.startService(downloaderIntent("/remote_track.wav", named.getPath(), true));
        File queued = new File(dir, "queued.wav");
        server.answer("/queued.wav", 200, "audio/wav", new byte[]{1, 2, 3});
        // Started while the first download is still held, so it waits behind it.
        app.startService(downloaderIntent("/queued.wav", queued.getPath(), true));
        // Each poll calls actions(), which empties the list, so the broadcasts seen so far are
        // dropped.
        host.settleUntil(() -> actions().contains("PROGRESS"));
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        app.startService(cancel.putExtra(PREFIX + "extra.FROM_URI", LocalServer.BASE + "/other.wav"));
        host.settle();
        assertEquals(new ArrayList<String>(), actions());
        // The same intent is sent again; putExtra replaces its FROM_URI.
        app.startService(cancel.putExtra(PREFIX + "extra.FROM_URI", LocalServer.BASE + "/remote_track.wav"));
        host.settle();
        server.release();
        // Four broadcasts are expected: CANCELLED for the held download, then DOWNLOADING,
        // PROGRESS and DOWNLOADED for the 3-byte queued one.
        host.settleUntil(() -> downloaderBroadcasts.size() >= 4);
        // No file is left at named after the cancel, not even the 1-byte one written earlier.
        assertFalse(named.exists());
        assertEquals(Arrays.asList("CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(3, queued.length());
    }
}
