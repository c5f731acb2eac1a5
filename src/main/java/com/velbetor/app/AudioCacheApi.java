/*
 * Declares the calls a bound client makes on the audio cache: it reads and updates cache items by
 * key, maps a file path back to its source name, reports the cache directory, and starts, cancels
 * or deletes downloads by URI. Only the signatures appear here, so what each call does comes from
 * its implementation.
 */
package com.velbetor.app;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls.
 */
interface AudioCacheApi {

    void setCurrentFile(String file);

    void loadAndMerge(String key);

    String getFilePath(String key);

    String getSourceName(String path);

    boolean containsItem(String key);

    boolean isDownloaded(String key);

    CacheItem getItem(String key);

    void setSize(String key, int size);

    void setSizeAndState(String key, int size, CacheItem.State status);

    void setItemState(String key, CacheItem.State status);

    void setItemFlag(String key, boolean flag);

    String getCacheDirectory();

    boolean downloadFile(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteFromCache(String uri);
}
