/*
 * Checks the Track info item of the row context menu: the progress dialog shown during the lookup,
 * then an info dialog whose six sections show tags read through MediaMetadataRetriever, or a live
 * stream's status page fetched from LocalServer. Asset tags are keyed by an "asset@offset" data
 * source made in setUp, so asset() can name the same key. holdTasks and runHeldTasks stop the
 * lookup's AsyncTask from running, so tests can cancel it or recreate the activity while it is
 * pending.
 */
package com.syvivel.lagujihanaudy;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Track info from the context menu: tags of assets and remote files, a stream's status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String STREAM = LocalServer.BASE + "/live";
    /**
     * The text expected from the page the live-stream test serves.
     */
    private static final String STATUS = "Status: online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
        + "Max listeners: 100\nBitrate: 128 kbps";
    /**
     * TEXTS and HEADINGS run in parallel; the title has no heading, so the 0 at HEADINGS[0] is
     * never looked up.
     */
    private static final int[] TEXTS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
        R.id.shoutcast_text, R.id.description_text};
    private static final int[] HEADINGS = {0, R.id.artist_heading, R.id.album_heading, R.id.year_heading,
        R.id.shoutcast_heading, R.id.description_heading};

    private AppHost host;
    private LocalServer server;
    private ActivityController<Audio533438> controller;
    private Audio533438 activity;
    /**
     * Runnables handed to the AsyncTask executor while tasks are held, run later by runHeldTasks.
     */
    private final List<Runnable> heldTasks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new LocalServer();
        // Each asset descriptor becomes "asset@" plus its start offset, so metadata added under
        // asset() reaches the retriever for that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        controller = Robolectric.buildActivity(Audio533438.class).setup();
        activity = controller.get();
        host.settle();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String asset(String file) throws Exception {
        try (AssetFileDescriptor fd = activity.getAssets().openFd("Audio533438/" + file)) {
            return "asset@" + fd.getStartOffset();
        }
    }

    /** Closes an open info dialog with OK, as a user must before the next pick, then asks for a row's info. */
    private void info(int row) {
        // The dialog is found by its id so it can be closed with OK before the next pick.
        Dialog open = shadowOf(activity).getDialogById(Audio533438.TrackInfoDialogId);
        if (open != null && open.isShowing()) {
            ((AlertDialog) open).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
        }
        host.chooseFromContextMenu(activity, row, R.string.audio_context_menu_track_info);
    }

    /** The info dialog's sections joined by '|', "-" for a hidden one, once the progress dialog is gone. */
    private String shown() {
        // removeDialog dismisses on Android; Robolectric only forgets the dialog.
        assertNull("progress dialog left", shadowOf(activity).getDialogById(Audio533438.RetrieveTrackInfoDialogId));
        // The item waiting for its lookup must be cleared once the dialog is shown.
        assertNull(activity.pendingInfoItem);
        Dialog dialog = shadowOf(activity).getDialogById(Audio533438.TrackInfoDialogId);
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < TEXTS.length; i++) {
            TextView view = dialog.findViewById(TEXTS[i]);
            boolean visible = view.getVisibility() == View.VISIBLE;
            // Every section after the title must show its heading exactly when its text is shown.
            if (i > 0) {
                assertEquals(visible, dialog.findViewById(HEADINGS[i]).getVisibility() == View.VISIBLE);
                text.append('|');
            }
            text.append(visible ? view.getText() : "-");
        }
        return text.toString();
    }

    private void holdTasks() {
        ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
    }

    private void runHeldTasks() {
        // Runs a copy of the list so tasks queued while it runs cannot disturb the loop; settling
        // then delivers their results.
        new ArrayList<>(heldTasks).forEach(Runnable::run);
        host.settle();
    }

    @Test
    public void assetAndRemoteItemsShowTheirTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(asset("track_one.wav"), METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(asset("track_one.wav"), METADATA_KEY_ALBUM, "Tones");
        info(0);
        assertEquals("Track One|Ann|Tones|-|-|A short tone.", shown());

        // Unreadable tags still open the dialog, with nothing left from the item before
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset("track_two.wav")),
            new IllegalArgumentException());
        info(1);
        assertEquals("Track Two|-|-|-|-|A lower tone.", shown());

        ShadowMediaMetadataRetriever.addMetadata(LocalServer.BASE + "/remote_track.wav", METADATA_KEY_YEAR, "1999");
        info(2);
        assertEquals("Remote Track|-|-|1999|-|A tone served over HTTP.", shown());
        // The remote tags come from the retriever, so the server recorded no request during this
        // test.
        assertEquals(0, server.acceptHeaders.size());
    }

    @Test
    public void liveStreamShowsItsStatusPage() {
        // The status fields come from the page's comma list: 5 listeners with 4 unique, a peak of
        // 9, a maximum of 100 and 128 kbps. The icy-genre header adds the genre line under the
        // title.
        server.answer("/7.html", 200, "text/html", "<html><body>5,1,9,100,4,128,Song, one</body></html>".getBytes(),
            "icy-genre", "Jazz");
        info(0);
        info(3);
        assertEquals("Live Stream\n\nJazz|-|-|-|" + STATUS + "|A live stream.", shown());
        // A page that parses well leaves no stream marked as bad.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void badStatusPageIsNotAskedForAgain() throws Exception {
        // No server: a network error may pass, so the next request asks again
        server.close();
        // The request fails without a server, so the status section stays hidden but the stream is
        // not marked bad.
        info(3);
        assertEquals("Live Stream|-|-|-|-|A live stream.", shown());
        assertNull(activity.lastBadHtml);

        // A page that answers but holds no status marks the stream URL as bad.
        server = new LocalServer().answer("/7.html", 200, "text/html", "<html>No status here</html>".getBytes());
        info(3);
        assertEquals("Live Stream|-|-|-|-|A live stream.", shown());
        assertEquals(STREAM, activity.lastBadHtml);
        assertEquals(1, server.acceptHeaders.size());

        // The bad mark stops a third request, so the server still shows a single one.
        info(3);
        assertEquals("Live Stream|-|-|-|-|A live stream.", shown());
        assertEquals(1, server.acceptHeaders.size());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() {
        ShadowMediaMetadataRetriever.addMetadata(LocalServer.BASE + "/remote_track.wav", METADATA_KEY_YEAR, "1999");
        holdTasks();
        info(2);
        Dialog progress = shadowOf(activity).getDialogById(Audio533438.RetrieveTrackInfoDialogId);
        assertTrue(progress.isShowing());

        // Cancelling the progress dialog has to remove it and clear the pending task reference.
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getDialogById(Audio533438.RetrieveTrackInfoDialogId));
        assertNull(activity.infoTask);

        // The held lookup still runs, but its result must not open an info dialog.
        runHeldTasks();
        assertNull(shadowOf(activity).getDialogById(Audio533438.TrackInfoDialogId));
    }

    @Test
    public void lookupAndInfoDialogSurviveRotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(asset("track_one.wav"), METADATA_KEY_ARTIST, "Ann");
        holdTasks();
        info(0);
        // The lookup is still held when the activity is recreated, so the new instance has to show
        // the progress dialog again.
        controller.recreate();
        activity = controller.get();
        host.settle();
        assertTrue(shadowOf(activity).getDialogById(Audio533438.RetrieveTrackInfoDialogId).isShowing());

        // The result of a task started by the old activity reaches the new one.
        runHeldTasks();
        assertEquals("Track One|Ann|-|-|-|A short tone.", shown());

        // A second recreate must restore the finished info dialog with the same content.
        controller.recreate();
        activity = controller.get();
        host.settle();
        assertEquals("Track One|Ann|-|-|-|A short tone.", shown());
    }
}
