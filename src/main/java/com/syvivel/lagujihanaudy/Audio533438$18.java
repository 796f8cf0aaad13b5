package com.syvivel.lagujihanaudy;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All other fields are
 * cleared.
 */
final class Audio533438$18 implements Runnable {
    final Audio533438 activity;
    final AudioItem item;

    Audio533438$18(Audio533438 paramAudio533438, AudioItem paramAudioItem) {
        this.activity = paramAudio533438;
        this.item = paramAudioItem;
    }

    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoProgress();
        this.activity.prepareTrackInfoView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
