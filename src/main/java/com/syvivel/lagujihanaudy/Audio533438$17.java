package com.syvivel.lagujihanaudy;

/**
 * Fills every track info field for the item, then removes dialog 3 and shows dialog 2.
 */
final class Audio533438$17 implements TrackInfoListener {
    final Audio533438 activity;
    final AudioItem item;

    Audio533438$17(Audio533438 paramAudio533438, AudioItem paramAudioItem) {
        this.activity = paramAudio533438;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo track) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoProgress();
        this.activity.trackInfoTitle = this.item.title;
        // A null track still opens the dialog. Artist, album and year are cleared, so nothing is
        // left over from an earlier item.
        if (track != null) {
            this.activity.trackInfoArtist = track.artist;
            this.activity.trackInfoAlbum = track.album;
            this.activity.trackInfoYear = track.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The text is refreshed only after every field has been assigned.
        this.activity.refreshTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoView();
        this.activity.showDialog(2);
    }
}
