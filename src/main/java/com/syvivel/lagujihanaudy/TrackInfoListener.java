package com.syvivel.lagujihanaudy;

/**
 * Receives the tags an AssetInfoTask or RemoteInfoTask read, on the main thread.
 */
interface TrackInfoListener {
    /**
     * @param track the tags, or null when the file could not be read
     */
    void onTrackInfoLoaded(TrackInfo track);
}
