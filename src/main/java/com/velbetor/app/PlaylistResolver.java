/*
 * Registers a local receiver for the playlist manager's broadcasts, then asks the manager service
 * to load the playlist saved under the item's file. The broadcast that comes back decides the
 * rest: a NOT_FOUND status starts an expand from the app's track arrays, a load or expand result
 * hands over the manager's current playlist, and an error reports a code through onStatus before
 * an empty result. finish unregisters the receiver before calling onResult, so later broadcasts no
 * longer reach this resolver.
 */
package com.velbetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.List;

/**
 * Resolves a playlist item into its tracks through the playlist manager: loads the playlist saved
 * under the item's file, or, when none is saved, makes it from the app's tracks and saves it.
 */
class PlaylistResolver {

    interface PlaylistListener {

        void onStatus(String message, int code);

        void onResult(PlaylistResult result);
    }

    /** Codes of the failures reported through onStatus. */
    static final int ERROR_LOADING = -1;
    static final int CANCELLED = -2;
    static final int ERROR_EXPANDING = -3;

    /**
     * Each action is this prefix plus a name, and onReceive strips the prefix by its length to get
     * the name back.
     */
    private static final String BROADCAST = Audioplayer_1580876537_5c48126152_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String EXTRA_STATUS = "com.velbetor.app.PlaylistManager.extra.STATUS";

    private final Context context;
    private final AudioItem item;
    private final PlaylistListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only admits actions that start with BROADCAST, so this leaves the bare
            // name, such as PLAYLIST_LOADED.
            String action = intent.getAction().substring(BROADCAST.length());
            String status = intent.getStringExtra(EXTRA_STATUS);
            // Only NOT_FOUND leads to expand; any other not-loaded status falls through to the
            // error branch below.
            if ("PLAYLIST_NOT_LOADED".equals(action) && PlaylistStatus.NOT_FOUND.name().equals(status)) {
                expand();
            } else if ("PLAYLIST_LOADED".equals(action) || "PLAYLIST_EXPANDED".equals(action)) {
                // On the expand path, the current playlist is the one expand set before it started
                // the service.
                finish(Audioplayer_1580876537_5c48126152_PlaylistManager.getCurrentPlaylist().tracks);
            } else if ("PLAYLIST_NOT_LOADED".equals(action) || "ERROR".equals(action)) {
                // The prefix test covers both CANCELLED_LOADING and CANCELLED_EXPANDING.
                if (status != null && status.startsWith("CANCELLED")) {
                    listener.onStatus(context.getString(R.string.playlist_cancelled), CANCELLED);
                } else if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                    listener.onStatus(context.getString(R.string.playlist_expand_error), ERROR_EXPANDING);
                } else {
                    listener.onStatus(context.getString(R.string.playlist_load_error), ERROR_LOADING);
                }
                // Errors end with an empty list, so in this branch onStatus is always followed by
                // onResult.
                finish(Collections.<AudioItem>emptyList());
            }
        }
    };

    PlaylistResolver(Context context, AudioItem item, PlaylistListener listener) {
        this.context = context;
        this.item = item;
        this.listener = listener;
    }

    void resolve() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches a filter only if the filter has all of the intent's categories, so
        // adding CATEGORY_DEFAULT lets intents sent with that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is started, so no reply can arrive while
        // nothing is listening.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.startService(Audioplayer_1580876537_5c48126152_PlaylistManager.createLoadIntent(context, item.file));
    }

    private void expand() {
        Playlist playlist = new Playlist();
        // The item's file serves as the playlist id, the same key the load intent used.
        playlist.id = item.file;
        playlist.name = item.title;
        playlist.createdTime = System.currentTimeMillis();
        // A new playlist starts with equal created and modified times.
        playlist.modifiedTime = playlist.createdTime;
        Audioplayer_1580876537_5c48126152_PlaylistManager.setCurrentPlaylist(playlist);
        // Only the resource ids of the four parallel arrays are passed; the manager receives them
        // in the intent.
        context.startService(Audioplayer_1580876537_5c48126152_PlaylistManager.createExpandIntent(context, item.file,
                R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types));
    }

    private void finish(List<AudioItem> tracks) {
        // Unregistering first means a broadcast that follows this one can't reach finish a second
        // time.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        listener.onResult(new PlaylistResult(tracks));
    }
}
