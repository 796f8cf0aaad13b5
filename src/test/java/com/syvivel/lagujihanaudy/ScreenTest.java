/*
 * Exercises the Audio533438 screen in Robolectric: control tints, row taps that start playback,
 * the row context menus, the shuffle and repeat controls with their toolbar submenus, sharing,
 * Glide's configuration, AspectRatioImageView measuring, and the list being released on destroy.
 * setUp builds the activity through AppHost and gives every media source a fixed duration so
 * playback can start. The helpers wrap each UI action in host.settle() so posted work finishes
 * before an assert reads the result. Shuffle and repeat are checked in three places that must
 * agree: the toast, the stored preference, and the indicator tint or menu check mark.
 */
package com.syvivel.lagujihanaudy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The two tints the indicators switch between: the enabled colour and the dimmed one.
     */
    private static final int WHITE = 0xffffffff, GREY = 0xb3ffffff;
    private AppHost host;
    private ActivityController<Audio533438> controller;
    private Audio533438 activity;
    /**
     * The file where the activity stores PLAYLIST_MODE and REPEAT_MODE; opened after setup so it
     * reads what startup left there.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        host = new AppHost();
        // Every data source gets a 3000 ms duration and no preparation delay, so tapping a row
        // really starts playback.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = Robolectric.buildActivity(Audio533438.class).setup();
        activity = controller.get();
        host.settle();
        prefs = activity.getSharedPreferences("com.example.lagujihanaudy.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition only returns holders that are bound,
     * and a row off screen would come back null.
     */
    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        host.settle();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Long-presses a row and reads the labels of the menu dialog's list in order. The dialog is
     * dismissed afterwards so the next call reads its own dialog.
     */
    private List<String> contextMenu(int index) {
        row(index).performLongClick();
        host.settle();
        ListView menu = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            items.add(String.valueOf(menu.getItemAtPosition(i)));
        }
        ShadowDialog.getLatestDialog().dismiss();
        return items;
    }

    /**
     * Depth-first search that returns the first view of the type in pre-order, the view itself
     * included, or null if none matches.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        // The instanceof test inside the loop condition lets a plain leaf view skip the loop
        // without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /**
     * Returns the image's colour filter, compared against filter() by value.
     */
    private Object tint(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    private static PorterDuffColorFilter filter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Invalidates the options menu and settles first so the check marks are rebuilt from the
     * current modes before they are read.
     */
    private boolean checked(int id) {
        activity.invalidateOptionsMenu();
        host.settle();
        // AppCompat's action bar is a Toolbar with this id, and its menu holds the shuffle and
        // repeat items.
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        return menu.findItem(id).isChecked();
    }

    @Test
    public void startTintsControlsFromToolbarThemeWithoutUpArrow() {
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            assertEquals(filter(WHITE), tint(id));
        }
        assertEquals(filter(GREY), tint(R.id.indicator_shuffle));
        assertEquals(filter(GREY), tint(R.id.indicator_repeat));
        assertEquals(WHITE, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(0xff1e4e79, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        // The screen is the top level, so the home-as-up flag must be clear.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void tappingRowPlaysThatIndex() {
        row(1).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        // The playlist index must match the tapped row, not merely start at zero.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Track Two", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void longPressShowsContextMenuWithDownloadsOnlyForRemoteFile() {
        // Every row shares the head and tail items; only the remote file (row 2) adds the four
        // download items between them.
        List<String> head = Arrays.asList("Track info", "Play", "Pause", "Stop", "Rewind");
        List<String> tail = Arrays.asList("Use as ringtone", "Use as notification sound", "Use as alarm sound", "Share");
        List<String> plain = new ArrayList<>(head);
        plain.addAll(tail);
        List<String> remote = new ArrayList<>(head);
        remote.addAll(Arrays.asList("Download and play", "Download", "Stop download", "Delete download"));
        remote.addAll(tail);
        assertEquals(plain, contextMenu(0));
        assertEquals(remote, contextMenu(2));
        // Row 3, the live stream, gets no download items even though it is not an asset.
        assertEquals(plain, contextMenu(3));
    }

    @Test
    public void shuffleButtonAndSubmenu() {
        // The first tap turns shuffle on, and every surface is checked: toast, preference, tint
        // and menu check.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(filter(WHITE), tint(R.id.indicator_shuffle));
        assertTrue(checked(R.id.shuffle_mode_on));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(filter(GREY), tint(R.id.indicator_shuffle));
        // The submenu must update the service as well as the preference and the tint.
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        assertEquals(filter(WHITE), tint(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void repeatButtonCyclesAndSubmenu() {
        // Each tap advances the repeat mode one step (current track, all tracks, off), and the
        // tint dims only on the third.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(filter(i < 2 ? WHITE : GREY), tint(R.id.indicator_repeat));
        }
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertTrue(checked(R.id.repeat_mode_all));
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_single));
    }

    @Test
    public void shareSendsListeningToText() {
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Audio", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing one row adds its title and URL to the message, whereas the toolbar share sends
        // only the screen title.
        host.chooseFromContextMenu(activity, 2, R.string.audio_context_menu_share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote Track http://127.0.0.1:18089/remote_track.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackShowsToast() {
        menu(R.id.goto_current_track);
        // Nothing is playing at start, so there is no track to jump to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideStartsWithConfiguration() {
        // Clearing Glide's singleton through its private tearDown forces Glide.get to build a new
        // instance from the app's configuration.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        Glide glide = Glide.get(activity);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }

    /**
     * Builds an AspectRatioImageView inside a frame inside a 400 x 400 ancestor, gives it 10 px
     * padding and the drawable, then measures it at exactly 300 wide and at most 120 high. Returns
     * the measured size as "WxH".
     */
    private String measure(String adjust, Drawable drawable, boolean capped) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (adjust != null) {
            attrs.addAttribute(R.attr.arAdjust, adjust);
        }
        // ancestor (400 x 400) > frame > view; only a capped ancestor carries the id the view names
        FrameLayout ancestor = new FrameLayout(activity);
        if (capped) {
            // The view names the ancestor's id and a 0.5 ratio, so its width limit comes from that
            // ancestor.
            attrs.addAttribute(R.attr.arParentViewId, "@id/recycler").addAttribute(R.attr.arWidthRatio, "0.5");
            ancestor.setId(R.id.recycler);
        }
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ancestor.addView(new FrameLayout(activity));
        ((ViewGroup) ancestor.getChildAt(0)).addView(view);
        view.setPadding(10, 10, 10, 10);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewMeasuresByFlagsAndAncestorCap() {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        // 300 x at most 120 with 10 padding: content 280 x 100; the ancestor caps the width to 400 * 0.5 - 20
        assertEquals("220x120", measure("width|height", d, false));
        // With only width adjusted, the width stays 300, content 280 gives a content height of
        // 140, and the total is 160, past the 120 limit.
        assertEquals("300x160", measure("width", d, false));
        assertEquals("220x120", measure("height", d, false));
        assertEquals("300x120", measure(null, d, false));
        // A ColorDrawable has no intrinsic size, so the measured height depends on nothing in the
        // drawable.
        assertEquals("300x21", measure("width|height", new ColorDrawable(), false));
        // Capped at 400 * 0.5 - 20 = 180, the content becomes 180 x 90, which is 200 x 110 with
        // padding.
        assertEquals("200x110", measure("width|height", d, true));
        // With only width adjusted the width stays 300, but the height is still derived from the
        // capped 180, giving 90 + 20 = 110.
        assertEquals("300x110", measure("width", d, true));
        // No ancestor up to the window carries the id: uncapped
        AspectRatioImageView lone = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arAdjust, "width|height").addAttribute(R.attr.arParentViewId, "@id/recycler")
                .addAttribute(R.attr.arWidthRatio, "0.5").build());
        // Added straight to the content view, so no ancestor up to the window carries the recycler
        // id.
        activity.addContentView(lone, new ViewGroup.LayoutParams(400, 400));
        lone.setPadding(10, 10, 10, 10);
        lone.setImageDrawable(d);
        lone.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.AT_MOST));
        assertEquals("220x120", lone.getMeasuredWidth() + "x" + lone.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenDetached() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        // The full teardown has to run for the list to release its adapter; the list reference
        // stays valid afterwards.
        controller.pause().stop().destroy();
        host.settle();
        assertNull(list.getAdapter());
    }
}
