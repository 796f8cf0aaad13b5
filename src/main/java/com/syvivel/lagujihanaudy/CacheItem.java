package com.syvivel.lagujihanaudy;

/**
 * One entry of an AudioCacheMap. filename holds the item's key, its url; path is where its
 * downloaded file is kept.
 */
public class CacheItem {
    /**
     * The names travel in broadcasts and in the saved cache file.
     */
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    boolean pinned;
    Status status = Status.NONE;
    String filename;
    String path = "";
    int progress;
    int savedPosition;

    CacheItem(String filename) {
        this.filename = filename;
    }

    /**
     * A new item with no key, used where no entry exists.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
