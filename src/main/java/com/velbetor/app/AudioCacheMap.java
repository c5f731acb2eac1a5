/*
 * Keeps one playlist's cache items in a LinkedHashMap in insertion order, capped at a fixed
 * capacity. A put that takes the size past the capacity evicts the oldest entry, and if that entry
 * was downloaded its file is deleted and deleteListener is told. Most access goes through
 * synchronized methods, and the private item() creates an entry whenever a setter names a missing
 * key. save and load write and read a binary form of the items; load builds a new map at the
 * service's default capacity.
 */
package com.velbetor.app;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one playlist file, by the source URI of each track, oldest first. Past its
 * capacity the oldest item is dropped and its downloaded file deleted.
 */
class AudioCacheMap {

    /**
     * Called after eviction tries to delete a downloaded file, with whether File.delete succeeded.
     */
    interface FileDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, every put is evicted straight after it is made, so this map keeps no
     * entries.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called by setItemState only when the state really changes, and outside the map's lock.
     */
    StatusListener statusListener;

    FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    /**
     * Insertion order means a key keeps its place when it is put again. removeEldestEntry runs
     * after each put, under the lock of the synchronized caller, so deleteListener also runs while
     * that lock is held.
     */
    AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // For example, with capacity 2 the third distinct key makes the size 3, which is
                // more than 2, so the first key inserted is removed.
                if (size() <= capacity) {
                    return false;
                }
                // Only the file is conditional: the entry is removed even when it was not
                // downloaded.
                if (eldest.getValue().downloaded) {
                    String path = getFilePath(eldest.getKey());
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Takes in the other map's items, except where this map holds a downloaded item that the
     * other's is not.
     */
    synchronized void merge(AudioCacheMap other) {
        // Both locks are held so neither map changes during the copy. For example, if this map has
        // "u" downloaded and other has "u" not downloaded, this map's item is kept. Copied items
        // are the same objects as other's, and the puts can evict entries under this map's
        // capacity.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!isDownloaded(entry.getKey()) || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    String getDirectory() {
        return new File(VelbetorApplication.context.getFilesDir(), "audio").getPath();
    }

    /**
     * The file the URI's audio is downloaded to, named for the URI.
     */
    String getFilePath(String uri) {
        return new File(getDirectory(), uri.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    String getTempPath(String uri) {
        return getFilePath(uri) + ".tmp";
    }

    synchronized void setTempPath(String uri, String path) {
        item(uri).tempPath = path;
    }

    /**
     * The URI of the item whose file is at the path, or "" when there is none.
     */
    synchronized String getSourceName(String path) {
        // Scans every key and builds its path, returning the first match in insertion order.
        for (String key : items.keySet()) {
            if (getFilePath(key).equals(path)) {
                return key;
            }
        }
        return "";
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is new and not stored, so changes made to it do not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.State getItemState(String key) {
        return getItem(key).state;
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * Takes two separate locks, so another thread can see the new size before the new state. Only
     * the state change notifies statusListener.
     */
    void setSizeAndState(String key, int size, CacheItem.State state) {
        setSize(key, size);
        setItemState(key, state);
    }

    /**
     * The lock is released before the listener is called, so the listener runs without holding the
     * map's lock.
     */
    void setItemState(String key, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    synchronized void setItemFlag(String key, boolean flag) {
        item(key).downloaded = flag;
    }

    /**
     * Callers hold the map's lock, or own the map alone as load does. Putting a new key here can
     * evict the oldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Writes the items to the app's private file of that name.
     */
    synchronized void save(Context context, String filename) throws IOException {
        // Format: an int count, then for each item its UTF key, UTF state name, int size and
        // boolean downloaded, in insertion order. tempPath and the listeners are not written.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().state.name());
                out.writeInt(entry.getValue().size);
                out.writeBoolean(entry.getValue().downloaded);
            }
        }
    }

    /**
     * Reads a map that save wrote; FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The new map has the default capacity and no delete listener. A file with more items than
        // that capacity evicts its oldest entries while it is read, and their downloaded files are
        // deleted silently.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // A count of zero or less reads nothing. A truncated file fails with EOFException,
            // which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.size = in.readInt();
                item.downloaded = in.readBoolean();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
