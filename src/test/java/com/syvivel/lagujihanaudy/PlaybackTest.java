/*
 * Drives Audio533438 and its AudioService through row taps, button clicks, menus and the seek bar,
 * checking playback state, the shown title, the times and the play/pause button swap. setUp()
 * registers fake media before the activity is built: every asset file descriptor maps to one
 * shared 3-second tone, the remote WAV to 3 s and the live stream to ten minutes. Time is moved by
 * the host's advance(), and settle() follows each action before anything is asserted.
 */
package com.syvivel.lagujihanaudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final String REMOTE = LocalServer.BASE + "/remote_track.wav";
    static final String LIVE = LocalServer.BASE + "/live";
    AppHost host;
    ActivityController<Audio533438> controller;
    Audio533438 activity;
    // Every asset tone is 3 s; the remote file and the stream are known only by their URLs.
    MediaInfo tone = new MediaInfo(3000, 0);

    @Before
    public void setUp() {
        host = new AppHost();
        // All asset file descriptors become the single key "asset", so one MediaInfo answers for
        // every bundled track, whatever offset it starts at.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(3000, 0));
        // 600000 ms is ten minutes, far longer than any test advances, so the stream never reaches
        // its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(600000, 0));
        controller = Robolectric.buildActivity(Audio533438.class).setup();
        activity = controller.get();
        host.settle();
    }

    private void tap(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        host.settle();
        // Scrolling first gives the row a view holder; for a row without one
        // findViewHolderForAdapterPosition returns null.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    // Playing (or not) the track with that title, with the play / pause button to match
    private void assertPlaying(AudioService.PlaybackState state, String title) {
        assertEquals(state, service().getState());
        assertEquals(title, service().hasMedia() ? service().getCurrentItem().title : null);
        // Preparing counts as playing: the screen shows Pause as soon as a track is asked for,
        // before the player is ready.
        boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    // The host's clock runs on a little while threads settle.
    private static void assertAbout(int expected, int actual) {
        // The ints widen to the double overload with a 200 delta, so e.g. 1180 passes for 1000 and
        // 1201 fails.
        assertEquals(expected, actual, 200);
    }

    private int saved(String url) {
        // Reads the resume position kept for url in the audio_cache.dat cache map.
        return AudioCacheService.getCacheMap("audio_cache.dat").getSavedPosition(url);
    }

    @Test
    public void tappingARowPreparesThenPlaysItWithTitleTimesAndProgress() {
        // With a 500 ms preparation delay the tap leaves the service in Preparing, while the title
        // already shows the tapped track.
        tone.setPreparationDelay(500);
        tap(0);
        assertPlaying(AudioService.PlaybackState.Preparing, "Track One");
        assertEquals("Track One", text(R.id.track_title));

        host.advance(500);
        assertPlaying(AudioService.PlaybackState.Playing, "Track One");
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertAbout(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void pauseResumeAndStopFromButtonsOptionsMenuAndContextMenu() {
        tap(0);
        host.advance(1000);
        click(R.id.pause);
        assertPlaying(AudioService.PlaybackState.Paused, "Track One");
        host.advance(1000);
        click(R.id.play);
        assertPlaying(AudioService.PlaybackState.Playing, "Track One");
        // The second spent paused is not counted: only the first 1000 ms of playing moved the
        // position.
        assertAbout(1000, service().getSeekPosition());
        click(R.id.stop);
        assertPlaying(AudioService.PlaybackState.Stopped, null);
        assertEquals("0:00", text(R.id.time_current));

        tap(1);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertPlaying(AudioService.PlaybackState.Stopped, null);

        tap(1);
        // The context menu is opened on row 1, the row now playing, and its Pause leaves Track Two
        // loaded.
        host.chooseFromContextMenu(activity, 1, R.string.audio_context_menu_pause);
        assertPlaying(AudioService.PlaybackState.Paused, "Track Two");
        host.chooseFromContextMenu(activity, 1, R.string.audio_context_menu_stop);
        assertPlaying(AudioService.PlaybackState.Stopped, null);
    }

    @Test
    public void nextAndPreviousPlayWhilePlayingAndOnlyMoveOtherwise() {
        tap(0);
        click(R.id.next);
        assertPlaying(AudioService.PlaybackState.Playing, "Track Two");
        click(R.id.prev);
        assertPlaying(AudioService.PlaybackState.Playing, "Track One");

        // Stopped, the service moves the current track without playing it; Play then plays it.
        click(R.id.stop);
        click(R.id.next);
        assertPlaying(AudioService.PlaybackState.Stopped, null);
        click(R.id.play);
        assertPlaying(AudioService.PlaybackState.Playing, "Track Two");

        // A service without this playlist leaves the moves to the screen's own playlist.
        click(R.id.stop);
        service().setPlaylist(null);
        // From Track Two at index 1, two Next clicks land on index 3, the Live Stream row that
        // Play then starts.
        click(R.id.next);
        click(R.id.next);
        assertNull(service().getPlaylist());
        click(R.id.play);
        assertPlaying(AudioService.PlaybackState.Playing, "Live Stream");
    }

    @Test
    public void seekBarSeeksOnlyForTheUser() {
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // fromUser true is how a drag reaches the listener, and it seeks the service to 2000 ms,
        // shown as 0:02.
        listener.onProgressChanged(bar, 2000, true);
        host.settle();
        assertAbout(2000, service().getSeekPosition());
        assertEquals("0:02", text(R.id.time_current));
        // A change with fromUser false must not seek, so the position stays near 2000.
        listener.onProgressChanged(bar, 500, false);
        host.settle();
        assertAbout(2000, service().getSeekPosition());
    }

    @Test
    public void trackEndFollowsRepeatModeAndShuffleOrder() {
        // Off: the last track ends and playback stops
        tap(5);
        // 3100 ms is just past the 3000 ms tone, so each advance runs the tapped track to its end
        // once.
        host.advance(3100);
        assertPlaying(AudioService.PlaybackState.Stopped, null);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        tap(0);
        host.advance(3100);
        assertPlaying(AudioService.PlaybackState.Playing, "Track One");

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        tap(5);
        host.advance(3100);
        assertPlaying(AudioService.PlaybackState.Playing, "Track One");

        click(R.id.indicator_shuffle);
        Playlist playlist = service().getPlaylist();
        // Taken before tapping row 4: from is where track 4 sits in the shuffle order, and its end
        // must move to the entry after it, wrapping with % size, e.g. position 5 of 6 wraps to 0.
        int from = playlist.shuffleOrder.indexOf(4);
        tap(4);
        host.advance(3100);
        int next = playlist.shuffleOrder.get((from + 1) % playlist.size());
        assertEquals(next, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(next).title, service().getCurrentItem().title);
    }

    @Test
    public void rewindSeeksToStartAndForgetsThePositionThatReplayResumesFrom() {
        String url = "track_one.wav";
        tap(0);
        host.advance(1500);
        host.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_rewind);
        // Rewind during play seeks to 0; the following 1000 ms of play is what Stop then saves.
        assertAbout(0, service().getSeekPosition());
        host.advance(1000);
        click(R.id.stop);
        assertAbout(1000, saved(url));

        tap(0);
        assertAbout(1000, service().getSeekPosition());
        click(R.id.stop);
        host.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_rewind);
        // Rewind on a stopped track sets the saved position to exactly 0, so the next tap starts
        // at the beginning.
        assertEquals(0, saved(url));
        tap(0);
        assertAbout(0, service().getSeekPosition());
    }

    @Test
    public void remoteTrackPlaysItsUrlAndLiveStreamStreams() {
        tap(2);
        assertPlaying(AudioService.PlaybackState.Playing, "Remote Track");
        assertFalse(service().isStreaming());
        tap(3);
        assertPlaying(AudioService.PlaybackState.Playing, "Live Stream");
        assertTrue(service().isStreaming());
        host.advance(2000);
        click(R.id.stop);
        // Two seconds of stream are not kept: the stream's saved position is 0.
        assertEquals(0, saved(LIVE));
    }

    @Test
    public void playerErrorsShowTheirMessageInTheTitleLine() {
        // Setting the remote track's data source throws, so playback never starts and the failure
        // text replaces the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        tap(2);
        assertPlaying(AudioService.PlaybackState.Stopped, null);
        assertEquals("Unable to play Remote Track", text(R.id.track_title));

        // The shared tone fails 1000 ms into play; by 1100 ms the error has stopped playback and
        // replaced the title.
        tone.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        tap(0);
        assertEquals("Track One", text(R.id.track_title));
        host.advance(1100);
        assertPlaying(AudioService.PlaybackState.Stopped, null);
        assertEquals("Unable to play Track One", text(R.id.track_title));
    }

    @Test
    public void playingOutlivesLeavingTheScreenAndARotation() {
        tap(0);
        // Leaving the screen must not stop the service: a second later it is still playing.
        controller.pause().stop();
        host.advance(1000);
        assertTrue(service().isPlaying());
        controller.start().resume();
        host.settle();
        assertPlaying(AudioService.PlaybackState.Playing, "Track One");
        assertEquals("0:01", text(R.id.time_current));

        // recreate() rebuilds the activity as a configuration change does; the new instance must
        // show the same track.
        activity = controller.recreate().get();
        host.settle();
        assertPlaying(AudioService.PlaybackState.Playing, "Track One");
        assertEquals("Track One", text(R.id.track_title));

        // Back after the track moved on while away: the next one follows it
        controller.pause().stop();
        // 2500 ms away on top of the 1000 ms already played passes the 3000 ms end, so Track Two
        // has been playing about 500 ms on return.
        host.advance(2500);
        controller.restart().resume();
        host.settle();
        assertPlaying(AudioService.PlaybackState.Playing, "Track Two");
        // Track Two's remaining ~2500 ms runs out within these 3000 ms, moving on to Remote Track
        // at index 2.
        host.advance(3000);
        assertPlaying(AudioService.PlaybackState.Playing, "Remote Track");
    }
}
