/*
 * Holds one cached track's state: its url key, a status that starts as NONE, the path of its file
 * (empty until set), a download progress, a saved position and a pinned flag. All fields are
 * package-visible and mutable.
 */
package com.syvivel.lagujihanaudy;

/**
 * One entry of an AudioCacheMap, keyed by its url; path is where its downloaded file is kept.
 */
public class CacheItem {
    /**
     * The names travel in broadcasts and in the saved cache file.
     */
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    boolean pinned;
    Status status = Status.NONE;
    String url;
    String path = "";
    int progress;
    int savedPosition;

    CacheItem(String url) {
        this.url = url;
    }

    /**
     * A new item with no key, used where no entry exists.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
