/*
 * Holds a snapshot of a stream's online flag, listener counts, bitrate and genre; all fields are
 * final, so an instance never changes after construction.
 */
package com.syvivel.lagujihanaudy;

/**
 * A live stream's status as its server's status page reports it.
 */
final class ShoutcastInfo {
    /**
     * Offline, with zero counts and an empty genre; empty() always returns this same instance, so
     * it can be compared by reference.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(false, 0, 0, 0, 0, 0, null);

    final boolean online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String genre;

    ShoutcastInfo(boolean online, int currentListeners, int uniqueListeners, int peakListeners,
                  int maxListeners, int bitrate, String genre) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // Surrounding whitespace is trimmed and null becomes "", so callers always get trimmed
        // text and never null.
        this.genre = genre != null ? genre.trim() : "";
    }

    /**
     * @return the stream's genre, "" when the server sends none
     */
    String getGenre() {
        return genre;
    }

    /**
     * @return the one instance that stands for "no stream data"
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }
}
