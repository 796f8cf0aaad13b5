/*
 * Checks the first screen Audio533438 shows after a normal start: the toolbar title, the row
 * titles in playlist order, and the idle player controls. It also checks that an activity
 * destroyed before the player connects leaves no AudioService behind. Each test makes its own
 * AppHost and settles it after building the activity.
 */
package com.syvivel.lagujihanaudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsToolbarRowsAndControls() {
        AppHost host = new AppHost();
        Audio533438 activity = Robolectric.buildActivity(Audio533438.class).setup().get();
        host.settle();

        // The title can be a CharSequence, so it is turned into a String before the compare.
        assertEquals("Audio", String.valueOf(activity.getSupportActionBar().getTitle()));
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is scrolled into view and settled so its holder is bound before its title
            // is read.
            list.scrollToPosition(i);
            host.settle();
            titles.add(String.valueOf(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.row_title)).getText()));
        }
        // The asset .m3u is expanded into the two tracks it lists
        assertEquals(Arrays.asList("Track One", "Track Two", "Remote Track", "Live Stream", "Track Three", "Track Four"),
                titles);

        // Nothing is playing yet, so the title placeholder and both times stay at zero.
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // Play and pause swap: while idle only play is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        for (int id : new int[]{R.id.prev, R.id.next, R.id.stop, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // After a full setup the player service has to be running.
        assertNotNull(host.service(AudioService.class));
    }

    @Test
    public void leavingBeforeThePlayerConnectsLetsItGo() {
        AppHost host = new AppHost();
        // Stopped and destroyed straight after start, with no resume, so the activity is gone
        // before the connection completes.
        Robolectric.buildActivity(Audio533438.class).create().start().stop().destroy();
        host.settle();
        // The service must not outlive an activity that never used it.
        assertNull(host.service(AudioService.class));
    }
}
