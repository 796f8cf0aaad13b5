/*
 * Fills the activity's track info fields straight from the AudioItem, without reading any tags,
 * and shows the track info dialog.
 */
package com.syvivel.lagujihanaudy;

/**
 * Fallback that shows the track info dialog with only the item's title and description. All
 * other fields are cleared.
 */
final class ShowBasicTrackInfo implements Runnable {
    final Audio533438 activity;
    final AudioItem item;

    ShowBasicTrackInfo(Audio533438 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        // The progress dialog is removed before the info dialog is shown, so the two are never on
        // screen together.
        this.activity.removeDialog(Audio533438.RetrieveTrackInfoDialogId);
        this.activity.clearTrackInfoProgress();
        this.activity.prepareTrackInfoView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The text is refreshed before the dialog is shown, so the dialog opens with these values.
        this.activity.refreshTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio533438.TrackInfoDialogId);
    }
}
