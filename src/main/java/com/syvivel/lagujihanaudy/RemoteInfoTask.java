/*
 * Fetches a remote file's metadata in the background and hands the resulting TrackInfo, or null on
 * failure, to the listener given at construction.
 */
package com.syvivel.lagujihanaudy;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags. Executed with the file's URL.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is used; calling with none throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into a null result.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after the tags are read and before the value is returned, on success and
            // failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo track) {
        listener.onTrackInfoLoaded(track);
    }
}
