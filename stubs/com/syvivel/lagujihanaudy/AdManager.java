/*
 * Clears and hides any given ad layout; resume does nothing.
 */
package com.syvivel.lagujihanaudy;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad network is reached and the in-content
 * ad slot stays empty (hidden).
 */
final class AdManager {
    private AdManager() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void resume() {
        // No ad is shown, so none has to resume.
    }
}
