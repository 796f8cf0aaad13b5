/*
 * Reads the stored player type; the class holds only static helpers and cannot be instantiated.
 */
package com.syvivel.lagujihanaudy;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type kept in the app's preferences under "PLAYER_TYPE"; STREAM when none is kept.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.example.lagujihanaudy.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored string that names no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
