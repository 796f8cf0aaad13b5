/*
 * Immutable holder of one track's tags, built by TrackInfoTask.readTags and passed to
 * TrackInfoListener.
 */
package com.syvivel.lagujihanaudy;

/**
 * Artist, album and year read from a track's tags. A field is null when the tag is missing.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
