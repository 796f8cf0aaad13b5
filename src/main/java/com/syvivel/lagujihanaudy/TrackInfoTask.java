/*
 * Shared base for the tag lookups. Besides the AsyncTask type, it offers readTags and release to
 * subclasses that work with a MediaMetadataRetriever.
 */
package com.syvivel.lagujihanaudy;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info lookups, so the activity can hold any of them and cancel it.
 * A cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads album, artist and year from a retriever whose data source is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Each key is extracted separately, and a missing tag becomes a null field of TrackInfo.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // A failing release is only printed, so the error never reaches the caller.
            e.printStackTrace();
        }
    }
}
