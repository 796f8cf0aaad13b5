package com.syvivel.lagujihanaudy;

/**
 * Passes the lookup result for one item on to the activity.
 */
final class Audio533438$16 implements TrackLookup.Listener {
    final Audio533438 activity;
    final AudioItem item;

    Audio533438$16(Audio533438 paramAudio533438, AudioItem paramAudioItem) {
        this.activity = paramAudio533438;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo paramResponse) {
        this.activity.showTrackInfo(this.item, paramResponse);
    }

    @Override
    public final void onBadResponse(String paramString, int paramInt) {
        // Only codes -1 and -3 (a status page that will stay bad) reach the assignment that keeps
        // the stream URL. Every other code returns without storing it.
        switch (paramInt) {
            default:
                return;
            case -1:
            case -3:
        }
        this.activity.lastBadHtml = paramString;
    }
}
