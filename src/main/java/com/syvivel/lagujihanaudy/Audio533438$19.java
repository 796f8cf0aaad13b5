package com.syvivel.lagujihanaudy;

import android.widget.Toast;

final class Audio533438$19 implements Runnable {
    final Audio533438 activity;

    Audio533438$19(Audio533438 paramAudio533438) {
        this.activity = paramAudio533438;
    }

    /**
     * Toast duration 1 is Toast.LENGTH_LONG.
     */
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
