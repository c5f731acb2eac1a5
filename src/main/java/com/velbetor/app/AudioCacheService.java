package com.velbetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.velbetor.app.CacheItem.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    private String currentFilename = ""; // the filename of the current cache

    private String queuedFilename = ""; // the next filename to load once the current save has finished

    private long lastUpdateTime; // the timestamp of the last change to the cache

    private long lastSaveTime; // the timestamp of the last successful cache save

    private long saveStartTime; // the timestamp at which the running cache save started

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    private String savingFilename; // filename currently being saved by the AudioCacheSaver

    private String loadingFilename; // filename currently being loaded by the AudioCacheLoader

    /**
     * Created on the first add and set back to null whenever it empties, so null means nothing is
     * pending.
     */
    private Set<String> pendingDownloads; // the URIs of outstanding file download operations

    private int activeDownloads; // the number of times the download notification was put in the foreground

    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {

        @Override
        public void onDeleted(String key, String path, boolean success) {

            if (success) {

                broadcastDeleted(key, path);

            } else {

                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

    private StatusListener statusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String key, State status) {

            // Every item state change marks the cache unsaved. saveIfChanged and the
            // ONLY_IF_CHANGED save option both test this.
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();

            broadcastStatusChange(key, status);

            // notify the registered listener, if any
            if (AudioCacheService.this.listener != null) {

                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    private StatusListener listener; // optional external status listener

    /**
     * Static registry of caches by filename, so that the worker services
     * can reach the cache they work on.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Show the download notification in the foreground and count how many
     * times it was started, so that stopForeground() is only called once
     * every one of them has finished.
     *
     * @param notification The notification to show
     */
    private void showForegroundNotification(Notification notification) {

        // Incremented for every download that is queued, while each receiver path that ends a
        // download decrements it. One notification id covers all downloads.
        this.activeDownloads++;

        // startForeground with the same id replaces the notification already shown, and the
        // PROGRESS handler's notify() with this id updates it in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    public static void registerCache(String key, AudioCacheMap cache) {

        if (key != null && key.length() > 0) {

            if (cacheRegistry == null) {

                // Created on the first registration. ConcurrentHashMap rejects null keys and
                // values, which the checks here keep out.
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cache != null) {

                cacheRegistry.put(key, cache);

            } else {

                // Passing a null cache removes the entry for the key.
                cacheRegistry.remove(key);
            }
        }
    }

    public static AudioCacheMap getCache(String key) {

        AudioCacheMap registeredCache = null;

        // Returns null for a null or empty key, before any registration, or when nothing is
        // registered under key.
        if (key != null && key.length() > 0 && cacheRegistry != null) {

            registeredCache = cacheRegistry.get(key);
        }

        return registeredCache;
    }

    /**
     * Mark a file as not found so it is not loaded later
     * unnecessarily.
     *
     * @param context  A context object
     * @param filename The filename to mark as not found
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {

            // The preference file name and the "notfound_" prefix must match the ones read in
            // loadAndMerge.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {

                    edit.putBoolean("notfound_" + filename, true);

                    // apply() writes to disk asynchronously, but getBoolean sees the new value
                    // right away.
                    edit.apply();
                }
            }
        }
    }

    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {

        // A new binder object is returned for every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

        // set up a notification channel if we're on Android 8 or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel id must match the "audio_cache" id used in getNotificationBuilder.
            // IMPORTANCE_LOW shows the download notification without sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);

            channel.enableLights(false);

            channel.enableVibration(false);

            this.notificationManager.createNotificationChannel(channel);
        }

        // Initialize AudioCache
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {

            // A null map or the shared EMPTY instance is replaced, so the listener set below never
            // lands on the shared placeholder.
            this.cache = new AudioCacheMap(DEFAULT_CAPACITY, this.deleteListener);
        }

        // Set here and in switchCache, so every state change reaches statusListener and moves
        // lastUpdateTime.
        this.cache.statusListener = this.statusListener;

        // Instantiate broadcast receivers
        if (this.downloaderReceiver == null) {

            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            IntentFilter filter = new IntentFilter("com.velbetor.app.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.velbetor.app.FileDownloader.broadcast.DOWNLOADING");

            filter.addAction("com.velbetor.app.FileDownloader.broadcast.PROGRESS");

            filter.addAction("com.velbetor.app.FileDownloader.broadcast.CANCELLED");

            filter.addAction("com.velbetor.app.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.velbetor.app.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.velbetor.app.AudioCacheSaver.broadcast.CANCELLED");

            filter.addAction("com.velbetor.app.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            this.broadcastManager.registerReceiver(this.saverReceiver, filter);

            this.savingFilename = "";
        }

        if (this.loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.velbetor.app.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.velbetor.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

            filter.addAction("com.velbetor.app.AudioCacheLoader.broadcast.CANCELLED");

            filter.addAction("com.velbetor.app.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);

            this.loadingFilename = "";
        }

        if (this.updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.velbetor.app.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.velbetor.app.AudioCacheUpdater.broadcast.CANCELLED");

            filter.addAction("com.velbetor.app.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // Unregister broadcast receivers
        if (this.downloaderReceiver != null) {

            // Receivers are unregistered first, so no broadcast can reach them after cache is set
            // to null below.
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);

            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {

            this.broadcastManager.unregisterReceiver(this.saverReceiver);

            this.saverReceiver = null;

            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {

            this.broadcastManager.unregisterReceiver(this.loaderReceiver);

            this.loaderReceiver = null;

            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {

            this.broadcastManager.unregisterReceiver(this.updaterReceiver);

            this.updaterReceiver = null;
        }

        // The save starts before cache is cleared, since startSaving needs a non-null map. The
        // saver still finds the map through the registry after this service is gone.
        saveIfChanged();

        if (this.cache != null) {

            // The map can outlive the service in the static registry. Clearing the listeners stops
            // it from calling back into a destroyed service.
            this.cache.statusListener = null;

            this.cache.deleteListener = null;
        }

        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.velbetor.app.AudioCache.action.START")) {

            // do nothing

        } else if (action.equals("com.velbetor.app.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.velbetor.app.extra.FILENAME");

            if (filename == null || filename.length() == 0) {

                // if no filename was specified, and we have one, use it
                if (this.currentFilename != null && this.currentFilename.length() > 0) {

                    filename = this.currentFilename;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.velbetor.app.extra.ONLY_IF_CHANGED", false);

            boolean changed = hasUnsavedChanges();

            // Without ONLY_IF_CHANGED the save runs even when nothing changed. If no filename was
            // given and none is current, startSaving ignores the request.
            if (!onlyIfChanged || changed) {

                saveCache(filename);
            }

        } else if (action.equals("com.velbetor.app.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.velbetor.app.extra.FILENAME");

            if (filename == null || filename.length() == 0) {

                // if no filename specified, and we have one, use it
                if (this.currentFilename != null && this.currentFilename.length() > 0) {

                    filename = this.currentFilename;
                }
            }

            startLoader(filename);

        } else if (action.equals("com.velbetor.app.AudioCache.action.SET_ITEM")) {

            // nothing to do

        } else if (action.equals("com.velbetor.app.AudioCache.action.DOWNLOAD")) {

            String uri = intent.getStringExtra("com.velbetor.app.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.velbetor.app.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.velbetor.app.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velbetor.app.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.velbetor.app.AudioCache.action.DELETE")) {

            String uri = intent.getStringExtra("com.velbetor.app.extra.FROM_URI");

            deleteFromCache(uri);
        }

        // With START_NOT_STICKY a killed service is not restarted until a new start request
        // arrives, so onStartCommand only sees intents that callers sent.
        return START_NOT_STICKY;
    }

    /**
     * Loads the cache given the specified key.
     *
     * @param key The filename of the playlist to load.
     */
    final void startLoader(String key) {

        // A second load request for the file already being loaded is ignored until the loader
        // reports back.
        if (key != null && key.length() > 0 && !key.equals(this.loadingFilename)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.velbetor.app.extra.FILENAME", key);

            // The receivers accept CANCELLED, FILE_NOT_FOUND and ERROR results only for the key
            // stored here.
            this.loadingFilename = key;

            startService(intent);

            // remove the queued playlist if we're about to load it
            if (key.equals(this.queuedFilename)) {

                this.queuedFilename = "";
            }
        }
    }

    /**
     * Switch to the cache registered for the given key. If none is
     * registered, a new empty cache is used and the loader is started.
     *
     * @param key      The filename of the cache to switch to.
     * @param mergeCurrent true to merge the current cache into the registered one.
     */
    private void switchCache(String key, boolean mergeCurrent) {

        AudioCacheMap registeredCache = getCache(key);

        if (registeredCache == null) {

            // only initiate the loader if there isn't already a cache map available
            this.cache = new AudioCacheMap(DEFAULT_CAPACITY, this.deleteListener);

            this.cache.statusListener = this.statusListener;

            registerCache(key, this.cache);

            // The new map is registered before the loader starts, so it is the one found under key
            // while the load runs.
            startLoader(key);

        } else {

            // The registered map gets this service's listeners, so its deletes and state changes
            // are broadcast from here and mark the cache unsaved.
            registeredCache.deleteListener = this.deleteListener;

            registeredCache.statusListener = this.statusListener;

            // Merging only when asked and only when the maps differ keeps a map from being merged
            // into itself.
            if (mergeCurrent && this.cache != null && registeredCache != this.cache) {

                registeredCache.merge(this.cache); // merge the old data into the cache that exists
            }

            this.cache = registeredCache;
        }

        this.currentFilename = key;
    }

    private boolean hasUnsavedChanges() {

        // cache changed since the last save
        return this.lastUpdateTime > this.lastSaveTime;
    }

    private void saveIfChanged() {

        // only save when the cache changed since the last save
        if (hasUnsavedChanges()) {

            startSaving(this.currentFilename, this.cache);
        }
    }

    private void saveCache(String key) {

        startSaving(key, this.cache);
    }

    /**
     * Start saving the provided cache map with the AudioCacheSaver,
     * using startForegroundService(Intent).
     *
     * @param key   The key (filename) used for restoring the AudioCacheMap.
     * @param cache The AudioCacheMap to save, if specified.
     */
    private void startSaving(String key, AudioCacheMap cache) {

        if (key != null && key.length() > 0 && cache != null) {

            // Only one save per filename runs at a time. savingFilename is cleared when the saver
            // reports SAVED, CANCELLED or ERROR, and a request for the same file in between is
            // dropped, not queued.
            if (!key.equals(this.savingFilename)) {

                Intent intent = new Intent(this, AudioCacheSaver.class);

                // The saver reaches the cache through the static registry by filename, so the map
                // must be registered before the saver starts. This also keeps a map that
                // setCurrentFile is about to replace reachable until it is written.
                registerCache(key, cache); // we must reference the cache we're saving here

                intent.putExtra("com.velbetor.app.extra.FILENAME", key);

                this.savingFilename = key;

                this.saveStartTime = System.currentTimeMillis();

                // The same foreground-service rule applies: AudioCacheSaver has to call
                // startForeground shortly after starting.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Set the current file that is to be used for the cache. The file name
     * is used for saving and reloading the cached audio file paths.
     *
     * @param file The file name used for saving and reloading
     */
    public final void setCurrentFile(String file) {

        // file must not be null. An empty name leaves the current cache untouched.
        if (file.length() > 0) {

            // Without a cache map there is nothing to save or compare, so the service switches
            // straight to the file's map.
            if (this.cache != null) {

                // if the file hasn't changed, there's nothing to do on the AudioCache
                if (file.equals(this.currentFilename)) {

                    return;
                }

                // without a current playlist, merge the current entries into the new one
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {

                    // With no current file, the entries collected so far carry over into the map
                    // for the new file instead of being dropped.
                    switchCache(file, true);

                    return;
                }

                // The current map goes back into the registry under its own name. Its save starts
                // before switchCache replaces this.cache, because saveCache always saves
                // this.cache.
                registerCache(this.currentFilename, this.cache);

                saveCache(this.currentFilename); // save the current playlist before switching
            }

            switchCache(file, false);
        }
    }

    /**
     * Load the cached file list from a key and merge it into the
     * current map.
     *
     * @param key The key relative to the cache saver (e.g. the
     *            filename of the playlist).
     */
    public final void loadAndMerge(String key) {

        if (key.length() > 0) {

            boolean fileNotFound = false;

            // only attempt to load the cache if we haven't previously tried and didn't find the file

            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                // A key marked by markNotFound stays skipped here until that preference is
                // cleared.
                fileNotFound = prefs.getBoolean("notfound_" + key, false);
            }

            // skip the current file

            if (!fileNotFound && !key.equals(this.currentFilename)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.velbetor.app.extra.FILENAME", key);

                // The LOADED receiver takes the merge path only when its broadcast carries this
                // flag.
                intent.putExtra("com.velbetor.app.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Get the file path of the cached location from the source name/uri.
     *
     * @param key The source name of the playlist item
     * @return The file path on disk
     */
    public final String getFilePath(String key) {

        if (this.cache != null) {

            return this.cache.getFilePath(key);
        }

        return "";
    }

    /**
     * Get the source name stored in the cache for the given path.
     *
     * @param path The file path on disk
     * @return The playlist item source name
     */
    public final String getSourceName(String path) {

        if (this.cache != null) {

            return this.cache.getSourceName(path);
        }

        return "";
    }

    /**
     * Get a boolean value indicating whether the cache contains the cacheable file.
     *
     * @param key The source name (usually URI) of the cache file
     * @return True if it contains the file, false otherwise.
     */
    public final boolean containsItem(String key) {

        if (this.cache != null) {

            return this.cache.contains(key);

        } else {

            return false;
        }
    }

    /**
     * Get the state of the file cache item.
     *
     * @param key The source name (usually URI) of the cache file
     * @return A boolean value indicating whether the file data in
     * AudioCache has been downloaded.
     */
    public final boolean isDownloaded(String key) {

        if (this.cache != null) {

            return this.cache.isDownloaded(key);
        }

        return false;
    }

    /**
     * Get the cache item corresponding to the given source
     * name.
     *
     * @param key The source name (usually URI) of the cache file
     * @return A CacheItem object corresponding to the source
     */
    public final CacheItem getItem(String key) {

        if (this.cache != null) {

            return this.cache.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Set the size of the cacheable file.
     *
     * @param key  The source name (usually URI) of the cache file
     * @param size The size taken up by the file on disk
     */
    public final void setSize(String key, int size) {

        if (this.cache != null) {

            this.cache.setSize(key, size);
        }
    }

    /**
     * Set the size and the state of a cache item.
     *
     * @param key    The source name (usually URI) of the cache file
     * @param size   The size taken up by the file on disk
     * @param status The state used to update the icon displayed next
     *               to the item.
     */
    public final void setSizeAndState(String key, int size, State status) {

        if (this.cache != null) {

            this.cache.setSizeAndState(key, size, status);
        }
    }

    /**
     * Set the state of the cacheable file.
     *
     * @param key    The source name (usually URI) of the cache file
     * @param status The new state of the cache item.
     */
    public final void setItemState(String key, State status) {

        if (this.cache != null) {

            this.cache.setItemState(key, status);
        }
    }

    /**
     * Set the downloaded flag on the cache item.
     *
     * @param key  The source name (usually URI) of the cache file
     * @param flag Set it to true if downloaded, false if not.
     */
    public final void setItemFlag(String key, boolean flag) {

        if (this.cache != null) {

            this.cache.setItemFlag(key, flag);
        }
    }

    /**
     * Get the directory the cached audio files are stored in.
     *
     * @return The cache directory, or an empty string if there is no cache
     */
    public final String getCacheDirectory() {

        String dir = "";

        if (this.cache != null) {

            dir = this.cache.getDirectory();
        }

        return dir;
    }

    final boolean isPendingDownload(String key) {

        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {

        if (this.pendingDownloads == null) {

            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(key);
    }

    /**
     * Download a remote file to the cache without overwriting and without autoplay.
     *
     * @param uri The source URI of the save file
     * @return Whether the file is being saved or has already been saved.
     */
    public final boolean downloadFile(String uri) {

        return download(uri, false, false, null);
    }

    /**
     * Downloads a file to the cache given it's URI source name, and optionally, whether the file should be overwritten.
     *
     * @param uri       The URI to download
     * @param overwrite Overwrite if it already exists?
     * @param autoplay  Will be passed along to the FileDownloader
     * @return If anything on the file was handled
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A URI that is already queued or downloading returns true without a second notification
        // count or a second downloader start.
        if (isPendingDownload(uri)) {

            return true; // don't download the file twice in a queue
        }

        // check for null/blank params
        if (this.cache != null && uri != null && uri.length() > 0) {

            // check if exists
            if (!overwrite && this.cache.isDownloaded(uri)) {

                // The download is skipped only when the flag is set and the file is still on disk.
                // A flag whose file has gone falls through to a fresh download.
                String filename = this.cache.getFilePath(uri);

                File downloadedFile = new File(filename);

                // check for data integrity in the cache
                if (downloadedFile.exists()) {

                    this.cache.setItemState(uri, State.READY);

                    broadcastAlreadyInCache(uri, filename);

                    return true;
                }
            }

            // With no network the method returns false and nothing is queued.
            boolean networkAvailable = NetworkUtils.isNetworkAvailable();

            if (networkAvailable) {

                // show the download notification only for a download that is queued, since only
                // the receivers' end of a download lowers the count again
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                this.cache.setItemState(uri, State.QUEUED); // confirm status as queued

                // prepare the directory
                File file = new File(this.cache.getDirectory());

                // The result of mkdirs is ignored. It returns false when the directory already
                // exists.
                file.mkdirs();

                String filename = this.cache.getTempPath(uri);

                // The value from getTempPath is stored on the item before the downloader starts.
                // TO_PATH below takes getFilePath instead.
                this.cache.setTempPath(uri, filename); // update the temp filename

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.velbetor.app.extra.FROM_URI", uri);

                filename = this.cache.getFilePath(uri); // toPath

                intent.putExtra("com.velbetor.app.extra.TO_PATH", filename);

                intent.putExtra("com.velbetor.app.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.velbetor.app.extra.AUTOPLAY", autoplay);

                // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of each broadcast with
                // currentFilename to decide which cache the result belongs to.
                intent.putExtra("com.velbetor.app.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

                intent.putExtra("com.velbetor.app.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {

                    intent.putExtra("com.velbetor.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.velbetor.app.extra.OVERWRITE", overwrite);

                // reject text/html responses
                ArrayList<String> unacceptableTypes = new ArrayList<>();

                unacceptableTypes.add("text/html");

                intent.putStringArrayListExtra("com.velbetor.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(intent);

                // Added only after the downloader has started. The DOWNLOADING broadcast adds it
                // again, which the set ignores.
                addPendingDownload(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Cancel the download of the given URI if it is queued or downloading.
     *
     * @param uri The source URI of the download
     */
    public final void cancelDownload(String uri) {

        if (this.cache != null && uri != null && uri.length() > 0) {

            State state = this.cache.getItemState(uri);

            if (state == State.QUEUED || state == State.DOWNLOADING) {

                // Only QUEUED or DOWNLOADING items are cancelled. The CANCELLED broadcast handled
                // in FileDownloaderReceiver sets the state and ends the notification count.
                Intent intent = new Intent("com.velbetor.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.velbetor.app.extra.FROM_URI", uri);

                intent.putExtra("com.velbetor.app.extra.TIMESTAMP", System.currentTimeMillis());

                intent.putExtra("com.velbetor.app.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

                startService(intent);
            }
        }
    }

    private void broadcastAlreadyInCache(String key, String path) {

        Intent intent = new Intent();

        intent.setAction("com.velbetor.app.AudioCache.broadcast.ALREADY_IN_CACHE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.velbetor.app.extra.FROM_URI", key);

        intent.putExtra("com.velbetor.app.extra.TO_PATH", path);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Deletes the local file of a downloaded item from the disk and
     * resets the item in the cache.
     *
     * Note: this method returns true immediately, but deletion may
     * still fail, in which case an error is broadcast.
     *
     * @param uri The source URI of the save file
     * @return True if the item was downloaded and is being deleted, false otherwise.
     */
    public final boolean deleteFromCache(final String uri) {

        // Returns false and leaves the item as it is unless the network is up and the item is
        // flagged as downloaded.
        if (this.cache != null && uri != null && uri.length() > 0
                && NetworkUtils.isNetworkAvailable() && this.cache.isDownloaded(uri)) {

            final String path = this.cache.getFilePath(uri);

            if (path != null && path.length() > 0) {

                File file = new File(path);

                // only delete if the file really exists on disk
                if (file.exists()) {

                    // The delete runs asynchronously. The item is reset only after it succeeds,
                    // while this method has already returned true.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {

                        @Override
                        public void onResult(boolean success) {

                            if (success) {

                                AudioCacheService.this.cache.setItemFlag(uri, false);

                                AudioCacheService.this.cache.setItemState(uri, State.READY);

                                broadcastDeleted(uri, path);

                            } else {

                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleteTask.execute(path);

                } else {

                    // A file already gone from disk only has its flag and state reset, with no
                    // DELETED broadcast.
                    this.cache.setItemFlag(uri, false);

                    this.cache.setItemState(uri, State.READY);
                }
            }

            // Returns true even when the stored path is empty and nothing was reset.
            return true;
        }

        return false;
    }

    /**
     * Broadcast a status change message with a status string, corresponding
     * to the current cache state.
     *
     * @param key   The URI of the status change.
     * @param state The cache state enumeration value.
     */
    private void broadcastStatusChange(String key, State state) {

        Intent intent = new Intent();

        intent.setAction("com.velbetor.app.AudioCache.broadcast.STATUS_CHANGE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.velbetor.app.extra.STATUS", state.name());

        intent.putExtra("com.velbetor.app.extra.FILE", key);

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {

        Intent intent = new Intent();

        intent.setAction("com.velbetor.app.AudioCache.broadcast.DOWNLOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.velbetor.app.extra.FROM_URI", key);

        intent.putExtra("com.velbetor.app.extra.TO_PATH", path);

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {

        Intent intent = new Intent();

        intent.setAction("com.velbetor.app.AudioCache.broadcast.DELETED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.velbetor.app.extra.FROM_URI", key);

        intent.putExtra("com.velbetor.app.extra.TO_PATH", path);

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {

        Intent intent = new Intent();

        intent.setAction("com.velbetor.app.AudioCache.broadcast.LOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.velbetor.app.extra.FILENAME", key);

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {

        Intent intent = new Intent();

        intent.setAction("com.velbetor.app.AudioCache.broadcast.CANCELLED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.velbetor.app.extra.FILENAME", key);

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {

        Intent intent = new Intent();

        intent.setAction("com.velbetor.app.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.velbetor.app.extra.FILE", "");

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String error) {

        Intent intent = new Intent();

        intent.setAction("com.velbetor.app.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.velbetor.app.extra.ERROR_MESSAGE", error);

        intent.putExtra("com.velbetor.app.extra.FILE", key);

        this.broadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {

        if (this.notificationBuilder == null) {

            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.velbetor.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.FILENAME");

                // Results for a filename other than the one being saved are ignored, so a late
                // broadcast from an earlier save cannot clear the marker of the current one.
                if (key != null && key.equals(AudioCacheService.this.savingFilename)) {

                    // lastSaveTime moves only on a successful save, and only to the time the save
                    // started, so changes made while it ran still count as unsaved. After
                    // CANCELLED or ERROR, hasUnsavedChanges stays true and the next saveIfChanged
                    // tries again.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

                    Intent savedIntent = new Intent();

                    savedIntent.setAction("com.velbetor.app.AudioCache.broadcast.SAVED");

                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra("com.velbetor.app.extra.FILENAME", key);

                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);

                    AudioCacheService.this.savingFilename = "";

                    // load the queued file, if any
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {

                        // The queued file is loaded only after the save ends, whether it
                        // succeeded, was cancelled or failed.
                        startLoader(AudioCacheService.this.queuedFilename);

                        AudioCacheService.this.queuedFilename = "";
                    }
                }

            } else if ("com.velbetor.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.FILENAME");

                if (key != null && key.equals(AudioCacheService.this.savingFilename)) {

                    broadcastCancelled(key);

                    AudioCacheService.this.savingFilename = "";

                    // load the queued file, if any
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {

                        startLoader(AudioCacheService.this.queuedFilename);

                        AudioCacheService.this.queuedFilename = "";
                    }
                }

            } else if ("com.velbetor.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.FILENAME");

                if (key != null && key.equals(AudioCacheService.this.savingFilename)) {

                    broadcastError();

                    AudioCacheService.this.savingFilename = "";

                    // load the queued file, if any
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {

                        startLoader(AudioCacheService.this.queuedFilename);

                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.velbetor.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.FILENAME");

                if (key != null && key.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.velbetor.app.extra.MERGE_AND_DELETE", false);

                    // if merging from the results is specified, do so
                    if (mergeAndDelete) {

                        boolean merged = false;

                        // Merging the current file into itself is skipped, matching the check in
                        // loadAndMerge.
                        if (key.length() > 0 && !key.equals(AudioCacheService.this.currentFilename)) {

                            // The loaded map is found through the registry under the loaded key.
                            AudioCacheMap loadedCache = getCache(key);

                            if (loadedCache != null) {

                                loadedCache.deleteListener = AudioCacheService.this.deleteListener;

                                loadedCache.statusListener = AudioCacheService.this.statusListener;

                                // do not merge to itself
                                if (loadedCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {

                                    // Entries of the service's current map are merged into the
                                    // loaded map, which then replaces it. The result is
                                    // registered under the current filename so later saves
                                    // write it there.
                                    loadedCache.merge(AudioCacheService.this.cache);
                                }

                                AudioCacheService.this.cache = loadedCache;

                                registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache); // register the merged cache under the current filename

                                // delete the disk copy that was merged into memory
                                File file = getFileStreamPath(key);

                                // getFileStreamPath looks in the app's private files directory and
                                // rejects a name that contains a path separator, so key here is a
                                // bare filename.
                                final String filePath = file.getAbsolutePath();

                                if (file.exists()) {

                                    // The delete runs asynchronously and its result is ignored.
                                    // The merged entries are already in memory either way.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {

                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });

                                    deleteTask.execute(filePath); // only delete if the file was actually found
                                }

                                // Marked as not found even when the file was missing, so
                                // loadAndMerge will not start another loader for this key.
                                markNotFound(AudioCacheService.this, key);

                                if (key != null && key.length() > 0 && cacheRegistry != null) {

                                    // The registry entry for the merged file is dropped, so
                                    // getCache can no longer hand out the old map.
                                    cacheRegistry.remove(key);
                                }

                                merged = true;
                            }
                        }

                        // A LOADED broadcast is sent only when a merge really happened. If nothing
                        // was registered under key, the broadcast changes nothing and sends
                        // nothing.
                        if (merged) {

                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis(); // mark the cache as changed so it gets saved

                            broadcastLoaded(key);
                        }

                    } else {

                        // otherwise, switch to the loaded arrays

                        if (key.equals(AudioCacheService.this.currentFilename)) {

                            // Only a result for the current file is used. switchCache(key, true)
                            // picks up the map registered under key and, when it differs, merges
                            // into it what the service collected while the load ran.
                            switchCache(key, true);

                            // remove the queued playlist if we're about to load it
                            if (key.equals(AudioCacheService.this.queuedFilename)) {

                                AudioCacheService.this.queuedFilename = "";
                            }

                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis(); // mark the cache as changed

                            broadcastLoaded(key);

                            // A successful load clears loadingFilename here, which lets
                            // startLoader accept this key again.
                            AudioCacheService.this.loadingFilename = "";

                        } else if (key.equals(AudioCacheService.this.loadingFilename)) {

                            // a load of a file that is no longer current ends here too
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }

            } else if ("com.velbetor.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.FILENAME");

                if (key != null && key.equals(AudioCacheService.this.loadingFilename)) {

                    broadcastCancelled(key);

                    AudioCacheService.this.loadingFilename = "";
                }

            } else if ("com.velbetor.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.velbetor.app.extra.MERGE_AND_DELETE", false);

                // In merge mode a missing file is recorded so loadAndMerge will not ask for it
                // again. No error is broadcast for it.
                if (merge) {

                    // mark as not found so we don't try to load it again later
                    markNotFound(AudioCacheService.this, key);

                } else {

                    if (key != null && key.equals(AudioCacheService.this.loadingFilename)) {

                        broadcastError();

                        AudioCacheService.this.loadingFilename = "";
                    }
                }

            } else if ("com.velbetor.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.velbetor.app.extra.MERGE_AND_DELETE", false);

                // Errors during a merge load are dropped. Unlike FILE_NOT_FOUND they are not
                // recorded, so a later loadAndMerge for the same key tries again.
                if (!merge) {

                    if (key != null && key.equals(AudioCacheService.this.loadingFilename)) {

                        broadcastError();

                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }

    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String cacheFile = intent.getStringExtra("com.velbetor.app.extra.AUDIO_CACHE_FILENAME");

            // A broadcast belongs to this cache when it names the current file. Otherwise it is
            // still applied if the current map holds the same URI, so a download started for
            // another playlist also updates matching entries here.
            boolean currentCache = (cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFilename));

            if ("com.velbetor.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    // cache is not null here because onDestroy unregisters the receivers before it
                    // clears cache.
                    if (currentCache || AudioCacheService.this.cache.contains(key)) {

                        String path = intent.getStringExtra("com.velbetor.app.extra.TO_PATH");

                        AudioCacheService.this.cache.setItemState(key, CacheItem.State.DOWNLOADING);

                        // Tracking the key here makes isPendingDownload block a second download()
                        // for this URI while it runs.
                        addPendingDownload(key);

                        Intent downloadingIntent = new Intent();

                        downloadingIntent.setAction("com.velbetor.app.AudioCache.broadcast.DOWNLOADING");

                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        downloadingIntent.putExtra("com.velbetor.app.extra.FROM_URI", key);

                        downloadingIntent.putExtra("com.velbetor.app.extra.TO_PATH", path);

                        AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.velbetor.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (currentCache || AudioCacheService.this.cache.contains(key)) {

                        String path = intent.getStringExtra("com.velbetor.app.extra.TO_PATH");

                        AudioCacheService.this.cache.setItemFlag(key, true);

                        AudioCacheService.this.cache.setItemState(key, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.velbetor.app.extra.AUTOPLAY", false);

                        if (autoplay) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velbetor.app.extra.AUTOPLAY_INTENT");

                            // A cancelled PendingIntent is ignored, and the download still counts
                            // as finished.
                            if (autoplayIntent != null) {

                                try {

                                    autoplayIntent.send();

                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // The flag is read before the key is taken out of pendingDownloads below.
                        // Read afterwards, isPendingDownload would be false here, and a download
                        // started for another playlist would never lower activeDownloads.
                        boolean hasForegroundNotification = (currentCache || isPendingDownload(key));

                        // remove from the pending downloads
                        if (AudioCacheService.this.pendingDownloads != null) {

                            AudioCacheService.this.pendingDownloads.remove(key);

                            // empty pending downloads map
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {

                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (hasForegroundNotification) {

                            // Each counted download ends once, here or in the cancel, error or
                            // updater branches. The notification is removed only when the count
                            // reaches zero, so with two downloads running the first to finish
                            // leaves it in place.
                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {

                                // Clamped so an end event without a matching start cannot push the
                                // count below zero and hold off a later stopForeground.
                                AudioCacheService.this.activeDownloads = 0;

                                // The save starts before the notification goes away, so the flags
                                // and states set above are written out.
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // update playlists other than the current one
                    if (!currentCache) {

                        String destPath = intent.getStringExtra("com.velbetor.app.extra.TO_PATH");

                        if (cacheFile != null && cacheFile.length() > 0 && key != null && key.length() > 0 && destPath != null && destPath.length() > 0) {

                            // The download was requested for a different cache file, so
                            // AudioCacheUpdater records the result in that file. This runs in
                            // addition to the in-memory update above when both caches hold the
                            // URI.
                            Intent updaterIntent = new Intent("com.velbetor.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {

                                // All extras of the downloader broadcast are copied, so AUTOPLAY
                                // and AUTOPLAY_INTENT travel with the request. The updater
                                // receiver reads them again from its SAVED broadcast.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.velbetor.app.extra.AUDIO_CACHE_FILENAME", cacheFile);

                            updaterIntent.putExtra("com.velbetor.app.extra.KEY", key);

                            updaterIntent.putExtra("com.velbetor.app.extra.PATH", destPath);

                            // Started with startForegroundService, so the updater has to call
                            // startForeground soon after it starts, as Android 8 and later
                            // require.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.velbetor.app.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (currentCache || AudioCacheService.this.cache.contains(key)) {

                        long progress = intent.getLongExtra("com.velbetor.app.extra.PROGRESS_BYTES", 0);

                        long total = intent.getLongExtra("com.velbetor.app.extra.TOTAL_BYTES", 0);

                        // Update the progress notification
                        String text = "";

                        String path = intent.getStringExtra("com.velbetor.app.extra.TO_PATH");

                        if (path != null) {

                            String filename = path;

                            // For example, "/sdcard/cache/track.mp3" shows "track.mp3". A
                            // backslash is tried only when there is no '/', and a path with
                            // neither is shown whole.
                            int slash = filename.lastIndexOf('/');

                            if (slash < 0) {

                                slash = filename.lastIndexOf('\\');
                            }

                            if (slash >= 0) {

                                slash++;

                                filename = filename.substring(slash);
                            }

                            text = filename;
                        }

                        // Both longs are cast to int, so a size above Integer.MAX_VALUE bytes
                        // (about 2 GiB) wraps. A missing TOTAL_BYTES gives a maximum of 0.
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) total, (int) progress, false);

                        Notification notification = builder.build();

                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.velbetor.app.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (currentCache || AudioCacheService.this.cache.contains(key)) {

                        AudioCacheService.this.cache.setItemState(key, CacheItem.State.CANCELLED);

                        boolean hasForegroundNotification = (currentCache || isPendingDownload(key));

                        if (hasForegroundNotification) {

                            if (AudioCacheService.this.pendingDownloads != null) {

                                AudioCacheService.this.pendingDownloads.remove(key);

                                // empty pending downloads map
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {

                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {

                                AudioCacheService.this.activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.velbetor.app.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (currentCache || AudioCacheService.this.cache.contains(key)) {

                        AudioCacheService.this.cache.setItemState(key, CacheItem.State.ERROR);

                        // broadcast the error message, if there is one
                        String message = intent.getStringExtra("com.velbetor.app.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {

                            broadcastErrorMessage(key, message);

                        } else {

                            broadcastError();
                        }

                        boolean hasForegroundNotification = (currentCache || isPendingDownload(key));

                        if (hasForegroundNotification) {

                            if (AudioCacheService.this.pendingDownloads != null) {

                                AudioCacheService.this.pendingDownloads.remove(key);

                                // empty pending downloads map
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {

                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {

                                AudioCacheService.this.activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.velbetor.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.KEY");

                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.velbetor.app.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.velbetor.app.extra.AUTOPLAY", false);

                    if (autoplay) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velbetor.app.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {

                            try {

                                autoplayIntent.send();

                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    if (isPendingDownload(key)) {

                        // Removal and the count decrement happen only for keys still pending. A
                        // SAVED result for an untracked key only broadcasts DOWNLOADED.
                        if (AudioCacheService.this.pendingDownloads != null) {

                            AudioCacheService.this.pendingDownloads.remove(key);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {

                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {

                            AudioCacheService.this.activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }

                    } else {

                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.velbetor.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.KEY");

                // Cancel and error results from the updater end the count only for tracked keys.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {

                    if (AudioCacheService.this.pendingDownloads != null) {

                        AudioCacheService.this.pendingDownloads.remove(key);

                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {

                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {

                        AudioCacheService.this.activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }

            } else if ("com.velbetor.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.velbetor.app.extra.KEY");

                if (key != null && key.length() > 0 && isPendingDownload(key)) {

                    if (AudioCacheService.this.pendingDownloads != null) {

                        AudioCacheService.this.pendingDownloads.remove(key);

                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {

                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {

                        AudioCacheService.this.activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }
}
