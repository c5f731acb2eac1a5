/*
 * Runs playlist work on a background thread for four intent actions. Load reads a playlist file
 * through Playlist.PlaylistLoader and rejects it if too old. Expand rebuilds the static
 * currentPlaylist with tracks from four string-array resources through Playlist.PlaylistExpander,
 * then can save it. Save writes currentPlaylist to a file. Each outcome is sent as a local
 * broadcast, and each step's status is kept both in a volatile field and in shared preferences, so
 * other components can poll it through readStatus and the isBusy helpers. Cancel is acted on in
 * onStartCommand, which sets the flags the worker checks. Expand and save use currentPlaylist, so
 * a load or setCurrentPlaylist must come first.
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
 * An {@linkplain IntentService} that loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1580876537_5c48126152_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.velbetor.app.Audioplayer_1580876537_5c48126152.PlaylistManager.";
    private static final String PREFS_NAME = "com.velbetor.app.Audioplayer_1580876537_5c48126152.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * One day in milliseconds, used only when a load intent has no max-age extra; createLoadIntent
     * always sends 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public static final String
        ACTION_LOAD   = "com.velbetor.app.Audioplayer_1580876537_5c48126152.PlaylistManager.action.LOAD",
        ACTION_SAVE   = "com.velbetor.app.Audioplayer_1580876537_5c48126152.PlaylistManager.action.SAVE",
        ACTION_EXPAND = "com.velbetor.app.Audioplayer_1580876537_5c48126152.PlaylistManager.action.EXPAND",
        ACTION_CANCEL = "com.velbetor.app.Audioplayer_1580876537_5c48126152.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PREFIX = "com.velbetor.app.PlaylistManager.extra";
    private static final String
        EXTRA_MAX_AGE_MILLISECS            = EXTRA_PREFIX +".MAX_AGE_MILLISECS",
        EXTRA_FILES_RESOURCE_ID            = EXTRA_PREFIX +".FILES_RES_ID",
        EXTRA_TITLES_RESOURCE_ID           = EXTRA_PREFIX +".TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RESOURCE_ID     = EXTRA_PREFIX +".DESCRIPTIONS_RES_ID",
        EXTRA_PREDEFINED_TYPES_RESOURCE_ID = EXTRA_PREFIX +".TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING         = EXTRA_PREFIX +".SAVE_AFTER_EXPANDING",
        EXTRA_FILENAME                     = EXTRA_PREFIX +".FILENAME",
        EXTRA_PLAYLIST_ID                  = EXTRA_PREFIX +".PLAYLIST_ID",
        EXTRA_STATUS                       = EXTRA_PREFIX +".STATUS";
    /** Broadcast intents */
    private static final String
        BROADCAST_PLAYLIST_LOADED_ACTION     = "com.velbetor.app.Audioplayer_1580876537_5c48126152.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.velbetor.app.Audioplayer_1580876537_5c48126152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED_ACTION   = "com.velbetor.app.Audioplayer_1580876537_5c48126152.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED_ACTION      = "com.velbetor.app.Audioplayer_1580876537_5c48126152.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR_ACTION               = "com.velbetor.app.Audioplayer_1580876537_5c48126152.PlaylistManager.broadcast.ERROR";

    /**
     * The builder, loader, status and cancelled fields are written on the worker thread and read
     * or changed by onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistLoader;
      private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the loaded or expanded playlist outlives this service instance and is shared with
   * getCurrentPlaylist and setCurrentPlaylist callers.
   */
  private static Playlist currentPlaylist;

    public Audioplayer_1580876537_5c48126152_PlaylistManager() {
        super("Audioplayer_1580876537_5c48126152_PlaylistManager");
    }

    @Override
    public void onCreate() {
      super.onCreate();
      // Every result path in onHandleIntent sends through this manager, so it must be set before
      // any intent is handled.
      broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
      if (intent != null) {
          final String action = intent.getAction();
          if (ACTION_LOAD.equals(action)) {
              setStatus(PlaylistStatus.LOADING);
              String filename = intent.getStringExtra(EXTRA_FILENAME);
              long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
              // A null or empty filename skips loading and reports ERROR_LOADING with the filename
              // extra left out.
              if(filename!=null && !"".equals(filename)) {
                  Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                  Intent broadcastIntent = null;
                  // Checked after loading returns, so a cancel that arrived mid-load reports
                  // CANCELLED_LOADING even if a playlist came back, and currentPlaylist keeps its
                  // old value.
                  if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistBuilder && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                  } else if (null == playlist) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                  } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      // currentPlaylist is replaced only on a successful, non-cancelled load.
                      currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                  }
                } else {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
              setStatus(PlaylistStatus.EXPANDING);
              // Reads the static once, so a concurrent setCurrentPlaylist cannot swap the playlist
              // partway through the expand.
              Playlist originalPlaylist = currentPlaylist;
              if( null != originalPlaylist) {
                String previousID = originalPlaylist.id;
                // Missing extras fall back to 0. Each id must name a string array, because
                // Resources.getStringArray throws Resources.NotFoundException for an id with no
                // resource.
                int track_files_array_res_id = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0),
                    track_titles_array_res_id = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0),
                    track_descriptions_array_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0),
                    track_predefined_types_array_res_id = intent.getIntExtra(EXTRA_PREDEFINED_TYPES_RESOURCE_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so saving is still attempted;
                // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                boolean saveAfterExpanding = ( ! ("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) );
                Playlist playlist = null;
                Intent broadcastIntent = null;
                if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, originalPlaylist.id);
                  return;
                } else {
                  Resources res = getResources();
                  if (null != res) {
                    // The builder keeps the original id, name, times, description and author, so
                    // the expanded playlist replaces the old one under the same identity.
                    playlistBuilder = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                    String[] files = res.getStringArray(track_files_array_res_id);
                    String[] titles = res.getStringArray(track_titles_array_res_id);
                    String[] descriptions = res.getStringArray(track_descriptions_array_res_id);
                    String[] types = res.getStringArray(track_predefined_types_array_res_id);
                    playlistBuilder.createdTime  = originalPlaylist.createdTime;
                    playlistBuilder.modifiedTime = originalPlaylist.modifiedTime;
                    playlistBuilder.description  = originalPlaylist.description;
                    playlistBuilder.author       = originalPlaylist.author;
                    playlist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                  }
                }
                // The builder can be cancelled from onStartCommand or onDestroy while addTracks or
                // build runs, so its flag is checked before the result is used.
                if (null != playlistBuilder && playlistBuilder.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, previousID);
                } else {
                  if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which currentPlaylist is set to below.
                    AudioService.playlistExpanded(playlist);
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // The expanded playlist has already been broadcast and stored, so a failed
                    // save reports only its own ERROR_SAVING.
                    if (saveAfterExpanding) {
                      savePlaylist( playlist, filename );
                    }
                  } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, previousID );
                  }
                }
              } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
              }
          } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
          } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
          }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread when the intent arrives, before super queues it for
      // onHandleIntent. A cancel can therefore reach the loader and builder while the worker is
      // still busy with an earlier intent.
      if(null != intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
          cancelled = true;
            if (null != playlistLoader) {
                playlistLoader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }
    if (null != playlistBuilder) {
                  playlistBuilder.cancel();
          }
          // Ending the service also runs onDestroy, which cancels any helper still working.
          stopSelf();
        }
      }
      return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
      // While the status is SAVING the loader is left alone so its write can finish. In any other
      // state, a loader that is still loading or saving is marked cancelled.
      if(status!=PlaylistStatus.SAVING) {
          if (null != playlistLoader && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
              playlistLoader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
          }
      }
    if (null != playlistBuilder && (playlistBuilder.isAddingTracks() || playlistBuilder.isBuilding())) {
              playlistBuilder.cancel();
          }
      super.onDestroy();
    }

    /**
     * Updates the field and the stored copy together; putStatus commits synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
      this.status = status;
      putStatus(STATUS_KEY, status);
    }
/**
 * The status name is the reason for the error. The filename and id extras are added only when
 * non-null, so receivers must allow for either being absent.
 */
private void broadcastError(String filename, String playlist_id) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (null != filename) {
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (null != playlist_id) {
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
    }
private void broadcastSaved(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
/**
 * Each call makes a new loader and publishes it in playlistLoader, so cancel and onDestroy reach
 * the one running now.
 */
private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // Sampled before loading, so the age is measured from when the request began.
            long now = System.currentTimeMillis();
            playlistLoader.load( this, filename );
            // A cancelled load that did not fail leaves the status at LOADING and returns null;
            // the caller's cancel check then reports it.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
              // Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the
              // age is 90000000, over the limit, so the status is STALE and null is returned. A
              // timestamp after now gives a negative age and is also STALE.
              long playlist_age = now - playlistLoader.timestamp;
              // a non-positive max age accepts a playlist of any age
              if ( (maxAgeInMilliseconds > 0) && (playlist_age < 0 || playlist_age > maxAgeInMilliseconds) ) {
                setStatus(PlaylistStatus.STALE);
              } else {
              playlist = playlistLoader.createPlaylist( this );
              setStatus(PlaylistStatus.FRESH);
                AudioService.playlistLoaded(playlist);
              }
            } else if (playlistLoader.hasFailed()) {
              setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      return playlist;
    }

    /**
     * Every path ends in exactly one broadcast: saved on success, or an error with ERROR_SAVING
     * for a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
      if (null != playlist && filename != null && (!"".equals(filename))) {
          setStatus(PlaylistStatus.SAVING);
          // Replaces playlistLoader with one wrapping this playlist, so onDestroy sees isSaving on
          // the loader doing the write.
          playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save( this, filename );
                setStatus(PlaylistStatus.SAVED);
              broadcastSaved(filename);
              return;
            } catch (IOException e) {
              e.printStackTrace();
            }
        }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }

    private void putStatus(String key, PlaylistStatus status) {
      // Stores the enum name under STATUS_KEY in a private preferences file shared by every caller
      // of readStatus.
      SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (null != sharedPrefs) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (null != editor) {
          editor.putString(key, status.name());
          editor.commit();
        }
      }
    }

  /**
   * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for a
   * stored name not in PlaylistStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (null != sharedPrefs) {
            if (sharedPrefs.contains(STATUS_KEY)) {
                // The default is never used here, since contains has already confirmed the key.
                String statusStr = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
              status = PlaylistStatus.valueOf(statusStr);
            }
          }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whatever is set here becomes the playlist the next expand or save works on.
     */
    static void setCurrentPlaylist(Playlist c) {
        currentPlaylist = c;
    }

    /**
     * Reads the stored status, not the field, so callers need no reference to a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == Audioplayer_1580876537_5c48126152_PlaylistManager.readStatus(contextWrapper);
    }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1580876537_5c48126152_PlaylistManager.readStatus(contextWrapper);
        // EXPANDING also counts as loading, since an expand replaces currentPlaylist.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

  static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1580876537_5c48126152_PlaylistManager.readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand can end with savePlaylist.
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580876537_5c48126152_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check in loadPlaylist, so any saved playlist is
    // accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Expands the current playlist with the tracks of the four string arrays and saves it under the
   * filename.
   */
  static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId,
      int descriptionsResId, int typesResId) {
    Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1580876537_5c48126152_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_FILES_RESOURCE_ID, filesResId);
    intent.putExtra(EXTRA_TITLES_RESOURCE_ID, titlesResId);
    intent.putExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, descriptionsResId);
    intent.putExtra(EXTRA_PREDEFINED_TYPES_RESOURCE_ID, typesResId);
    // Saving is always requested here, but it only happens when the filename is non-empty.
    intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    return intent;
  }
}
