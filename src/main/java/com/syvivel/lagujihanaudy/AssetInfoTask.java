/*
 * Reads a bundled asset's metadata off the main thread. doInBackground points a
 * MediaMetadataRetriever at the asset's slice of its file and reads the tags through
 * TrackInfoTask.readTags. onPostExecute hands the result, null on failure, to the listener.
 */
package com.syvivel.lagujihanaudy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags. Executed with the asset's AssetFileDescriptor, which it closes.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length confine reading to the asset's own bytes within the file the
            // descriptor opens.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both paths, so a failed read still frees the retriever and closes the
            // descriptor.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo track) {
        listener.onTrackInfoLoaded(track);
    }
}
