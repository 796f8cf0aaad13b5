/*
 * Declares the cache operations a client can call on AudioCacheService: lookups and deletion by
 * url, download requests, and setters for an item's progress, status and pinned flag.
 */
package com.syvivel.lagujihanaudy;

import android.app.PendingIntent;

/**
 * The cache calls that AudioCacheService makes available. Items are keyed by their url.
 */
public interface AudioCache {
    boolean hasItem(String url);

    boolean isCached(String url);

    String getPath(String url);

    CacheItem getItem(String url);

    boolean deleteCache(String url);

    boolean queueDownload(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    void setPinned(String key, boolean pinned);
}
