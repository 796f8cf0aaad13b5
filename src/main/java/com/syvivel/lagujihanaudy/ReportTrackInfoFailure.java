/*
 * Closes the track info progress dialog, then tells the user with a long toast that the track info
 * could not be obtained.
 */
package com.syvivel.lagujihanaudy;

import android.widget.Toast;

final class ReportTrackInfoFailure implements Runnable {
    final Audio533438 activity;

    ReportTrackInfoFailure(Audio533438 activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.removeDialog(Audio533438.RetrieveTrackInfoDialogId);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
