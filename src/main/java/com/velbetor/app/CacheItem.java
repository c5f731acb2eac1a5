package com.velbetor.app;

/**
 * One entry of an AudioCacheMap: the state of a track's download and its file.
 */
class CacheItem {

    enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    State state = State.READY;
    int size;
    boolean downloaded;
    String tempPath;

    /**
     * An item that is not in any cache.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
