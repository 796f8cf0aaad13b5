/*
 * Bridges a status lookup back to the activity for one playlist item. Every result goes to
 * showTrackInfo, including the empty one sent after a failure. A stream URL whose page failed for
 * good is kept in the activity's lastBadHtml.
 */
package com.syvivel.lagujihanaudy;

/**
 * Passes the lookup result for one item on to the activity.
 */
final class StreamInfoCallback implements TrackLookup.Listener {
    final Audio533438 activity;
    final AudioItem item;

    StreamInfoCallback(Audio533438 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onBadResponse(String url, int code) {
        // Only BAD_PAGE and HTTP_ERROR (a status page that will stay bad) reach the assignment
        // that keeps the stream URL. Every other code returns without storing it.
        switch (code) {
            default:
                return;
            case TrackLookup.BAD_PAGE:
            case TrackLookup.HTTP_ERROR:
        }
        this.activity.lastBadHtml = url;
    }
}
