package com.velbetor.app;

/**
 * Told when the state of a cache item changes.
 */
interface StatusListener {

    void onStatusChanged(String key, CacheItem.State state);
}
