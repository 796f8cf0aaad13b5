/*
 * Runs on the main thread when a tag lookup finishes. It copies the item's title and description
 * and the lookup's tags into the activity's track info fields, then opens the info dialog.
 */
package com.syvivel.lagujihanaudy;

/**
 * Fills every track info field for the item, then removes the progress dialog and shows the
 * track info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio533438 activity;
    final AudioItem item;

    TrackInfoCallback(Audio533438 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo track) {
        this.activity.removeDialog(Audio533438.RetrieveTrackInfoDialogId);
        this.activity.clearTrackInfoProgress();
        this.activity.trackInfoTitle = this.item.title;
        // A null track still opens the dialog. Artist, album and year are cleared, so nothing is
        // left over from an earlier item.
        if (track != null) {
            // A non-null track can still carry null here where a tag is missing, unlike the empty
            // strings used for a null track.
            this.activity.trackInfoArtist = track.artist;
            this.activity.trackInfoAlbum = track.album;
            this.activity.trackInfoYear = track.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The stream status field is always emptied on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The text is refreshed only after every field has been assigned.
        this.activity.refreshTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoView();
        this.activity.showDialog(Audio533438.TrackInfoDialogId);
    }
}
