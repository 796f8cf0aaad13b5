/*
 * A single callback through which cache status changes reach their listeners, one call per change.
 */
package com.syvivel.lagujihanaudy;

/**
 * Told when a cache item's status changes. The key is the item's url.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
