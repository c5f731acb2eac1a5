/*
 * Runs playlist load, save and expand requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * readStatus helpers can see progress from any component in the app. The static currentPlaylist
 * ties the actions together: a successful load or expand stores its result there, and SAVE and
 * EXPAND read from it, so a playlist must be loaded or set before either is sent. Cancel intents
 * act in onStartCommand on the main thread, by flagging the loader and expander that the worker is
 * using.
 */
package com.velbetor.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Audioplayer_1580875771_1c604df530_PlaylistManager extends IntentService {

    /**
     * Action names all begin with getActionPrefix(); the extra keys below use a different prefix,
     * so matching on that prefix finds actions and broadcasts but not extras.
     */
    private static final String ACTION_LOAD = "com.velbetor.app.Audioplayer_1580875771_1c604df530.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.velbetor.app.Audioplayer_1580875771_1c604df530.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.velbetor.app.Audioplayer_1580875771_1c604df530.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.velbetor.app.Audioplayer_1580875771_1c604df530.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.velbetor.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.velbetor.app.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velbetor.app.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.velbetor.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velbetor.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velbetor.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velbetor.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velbetor.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velbetor.app.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String ACTION_PLAYLIST_LOADED = "com.velbetor.app.Audioplayer_1580875771_1c604df530.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.velbetor.app.Audioplayer_1580875771_1c604df530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.velbetor.app.Audioplayer_1580875771_1c604df530.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.velbetor.app.Audioplayer_1580875771_1c604df530.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.velbetor.app.Audioplayer_1580875771_1c604df530.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.velbetor.app.Audioplayer_1580875771_1c604df530.PlaylistManager";

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread; nothing here resets
     * it, so it lasts for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each load or save (and for each expand) on the worker thread, and read on the
     * main thread so a cancel can reach whichever task is running.
     */
    volatile private Playlist.PlaylistLoader playlistLoader;
    volatile private Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared with other components through getCurrentPlaylist and
     * setCurrentPlaylist and outlives a single service instance within the process.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1580875771_1c604df530_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1580875771_1c604df530_PlaylistManager.class.getSimpleName());

        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Creates an intent that starts this service to load the given playlist file.
     * If the service is already performing a task this action will be queued.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audioplayer_1580875771_1c604df530_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist; the one-day default in
        // onHandleIntent applies only when this extra is absent.
        long maxAgeMillisecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    /**
     * Loads the playlist identified by the specified filename. This operation
     * is run on the current thread.
     */
    @SuppressWarnings("WeakerAccess")
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null on every failure. The reason is recorded by setStatus, except after a
        // cancel, which the caller records.
        Playlist playlist = null;
        
        this.playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so a slow load does not count toward the
            // playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            
            this.playlistLoader.load(this, filename);
            
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                
                // check the age of the playlist
                long playlistAge = currentTimeMillis - this.playlistLoader.timestamp;

                // A timestamp in the future gives a negative age and is also treated as stale.
                // Example: with the one-day maximum of 86,400,000 ms, a playlist written
                // 90,000,000 ms ago is STALE.
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // if not cancelled, attempt to get the playlist object
                playlist = this.playlistLoader.createPlaylist(this);
                
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the new playlist before any broadcast is sent.
                AudioService.playlistLoaded(playlist);
            } else if (this.playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return(playlist);
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
                
        // If the key is absent, the result stays UNKNOWN. Stored values come from name() in
        // saveStatus, so valueOf maps them back to the same constant.
        if ((sharedPreferences != null) && sharedPreferences.contains(SP_STATUS)) {
            String s = sharedPreferences.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return (status);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True between the start of a load or expand and the final status it records, because each
     * action sets LOADING or EXPANDING before it does any work.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the start of every ACTION_ constant and of PREFS_NAME followed by a dot.
     */
    public static String getActionPrefix() {
        return ("com.velbetor.app.Audioplayer_1580875771_1c604df530.PlaylistManager."); 
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);    
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails at once with ERROR_SAVING and an error
        // broadcast that carries the filename if there is one.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            
            // This replaces the field, so a cancel that arrives during the save marks this saving
            // loader.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone when the service is destroyed. A running load, or a
        // running expand, is marked cancelled so it can stop.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)) {
            if (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()) {
                this.playlistLoader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }
        }

        if (this.playlistExpander != null) {
            if (this.playlistExpander.isAddingTracks() || this.playlistExpander.isBuilding()) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is recorded before the filename is checked, so readers see progress even for
            // a request that then fails.
            if (ACTION_LOAD.equals(action)) {
                
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 1000*60*60*24 = 86,400,000 ms, which fits in an int.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);   
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // A cancel seen after loading wins over any status loadPlaylist recorded, such
                    // as FRESH, so the sender gets CANCELLED_LOADING and an error broadcast even
                    // if a playlist was built. An expander left from an earlier expand also counts
                    // here if it was cancelled.
                    if (this.cancelled || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(filename, null);                            
                    } else {
                        // A null result without a cancel means STALE, NOT_FOUND or ERROR_LOADING;
                        // the not-loaded broadcast carries that status name.
                        if (playlist == null) {
                            broadcastPlaylistNotLoaded(filename);
                        } else {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if none
                // has been loaded or set.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
               
                // Expanding builds a new playlist from the current one, so a playlist must already
                // be loaded or set.
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                } else {
                    String playlistId = originalPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving after expanding needs both the flag and a filename that is not the
                    // empty string.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any work starts, so a cancel that arrived earlier aborts the
                    // expand.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlistId);                            
                        return;
                    } else {
                    
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the original's id, name, description, author,
                            // category and artwork; its tracks come from the four string-array
                            // resources.
                            this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist
                                    .id, originalPlaylist.name);
                            String[] filePaths = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypesStrings = res
                                    .getStringArray(trackTypesResId);
                            this.playlistExpander.description = originalPlaylist.description;
                            this.playlistExpander.author = originalPlaylist.author;
                            this.playlistExpander.category = originalPlaylist.category;
                            this.playlistExpander.artwork = originalPlaylist.artwork;
                            expandedPlaylist = this.playlistExpander.addTracks(filePaths, titles, descriptions,
                                    trackTypesStrings).build();
                        }
                    }
                    
                    // The expander's own cancel flag is checked first, so a cancelled build
                    // reports CANCELLED_EXPANDING even if it returned a playlist.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlistId);                            
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.playlistExpanded(expandedPlaylist);

                        // This broadcast also replaces currentPlaylist with the expanded one,
                        // before the optional save below.
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources() returned null, or when the build produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Storing the playlist here, as a side effect of the broadcast, is what makes it the
            // target of later SAVE and EXPAND actions.
            currentPlaylist = playlist;
            
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale playlist from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
                
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            currentPlaylist = playlist;
            
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one set just before this call, so receivers learn which step
        // failed (for example ERROR_SAVING or CANCELLED_EXPANDING).
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the preference are always updated together, so readStatus in other
        // components agrees with this instance.
        this.status = status;
        
        saveStatus(SP_STATUS, status);
    }

    private static final String SP_STATUS = "STATUS";
    private void saveStatus(String key, PlaylistStatus playlistStatus) { 
        
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit(); 
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that follows each setStatus call.
                editor.commit();
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean stopSelf = false;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                stopSelf = true;
            }
        }

        if (stopSelf) {
            // set flag that PlaylistManager has been cancelled
            cancelled = true;
            if (this.playlistLoader != null) {
                // The worker sees this flag through the loader's isCancelled() after load returns.
                this.playlistLoader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }

            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels any load or expand still
            // running.
            stopSelf();
        }

        // The cancel intent is still queued for onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
