/*
 * Shows the app's playlist as a grid of track titles and, on a tap, a dialog with that track's
 * info. onCreate builds the screen and starts a PlaylistResolver whose listener stores error
 * messages and hands the tracks to handlePlaylistResult. A tap starts a TrackInfoTask, shows
 * progress dialog 3 and posts a TrackInfoTimeout on the main looper. Whichever comes first, a
 * successful read or the timeout, cancels the other through cancelTrackInfoRequest, then fills the
 * trackInfo fields and shows dialog 2. A failed read cancels the timeout and shows a toast
 * instead.
 */
package com.velbetor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: the app's playlist in a grid; tapping a track shows its track info.
 */
public class Audioplayer_1580876537_5c48126152 extends Activity {

    /** How long the track info may take before the item's own details are shown. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    /**
     * Set by PlaylistResultListener.onStatus and shown above the grid when the resolved playlist
     * has no tracks.
     */
    String lastErrorMessage;
    /**
     * These trackInfo fields carry the info of the track being shown between the listeners that
     * fill them and refreshTrackInfoViews, which copies them into dialog 2's views.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    /**
     * Set true just before dialog 2 is shown and back to false by that dialog's dismiss listener.
     */
    boolean trackInfoDialogShown;

    /**
     * Bound to the main looper, so the timeout runs on the same thread as AsyncTask.onPostExecute
     * and the two never run at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView messageView;
    /**
     * Inflated once and kept, because dialog 2 is built once around this view; later taps only
     * refill it.
     */
    private View trackInfoView;
    private TrackInfoTask trackInfoTask;
    private Runnable trackInfoTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageView = new TextView(this);
        messageView.setVisibility(View.GONE);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        grid.setAdapter(adapter);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(messageView);
        screen.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(screen);

        // The playlist file name and app name come from string resources; the two nulls are the
        // remaining AudioItem fields.
        AudioItem playlistItem = new AudioItem(getString(R.string.playlist_file), getString(R.string.app_name), null, null);
        new PlaylistResolver(this, playlistItem, new PlaylistResultListener(this, playlistItem)).resolve();
    }

    @Override
    protected void onDestroy() {
        // Without this, a pending timeout on the main-looper handler or a running task could still
        // reach this activity after it is gone.
        cancelTrackInfoRequest(this);
        super.onDestroy();
    }

    /**
     * Shows the result's tracks in the grid, or the last error message when it has none.
     */
    static void handlePlaylistResult(Audioplayer_1580876537_5c48126152 activity, AudioItem item, PlaylistResult result) {
        activity.adapter.tracks = result.tracks;
        activity.adapter.notifyDataSetChanged();
        // The text is set on every result, but it is visible only when there are no tracks; with 0
        // tracks it shows whatever onStatus stored last, which may still be null.
        activity.messageView.setText(activity.lastErrorMessage);
        activity.messageView.setVisibility(result.tracks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows dialog 3 while the track info is read, and dialog 2 once it comes or the time is up.
     */
    void showTrackInfo(AudioItem item) {
        // Cancelling first keeps an earlier tap's task or timeout from later showing the wrong
        // track.
        cancelTrackInfoRequest(this);
        showDialog(3);
        trackInfoTask = new TrackInfoTask(new TrackInfoResultListener(this, item));
        trackInfoTask.execute(item.file);
        trackInfoTimeout = new TrackInfoTimeout(this, item);
        // After 5000 ms with no answer, TrackInfoTimeout shows dialog 2 with only the item's title
        // and description.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
    }

    /**
     * Ends the pending track info request and its time-out.
     */
    static void cancelTrackInfoRequest(Audioplayer_1580876537_5c48126152 activity) {
        if (activity.trackInfoTask != null) {
            // With cancel(false) the read is not interrupted, but AsyncTask then skips
            // onPostExecute, so a late result cannot show a second dialog.
            activity.trackInfoTask.cancel(false);
            activity.trackInfoTask = null;
        }
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    /**
     * Makes the views of dialog 2, if they are not made yet, and fills them.
     */
    static void prepareTrackInfoDialog(Audioplayer_1580876537_5c48126152 activity) {
        if (activity.trackInfoView == null) {
            // A null root means the view gets its parent from the dialog it is set into.
            activity.trackInfoView = activity.getLayoutInflater().inflate(R.layout.track_info, null);
        }
        refreshTrackInfoViews(activity);
    }

    /**
     * Shows the current track info fields in the views of dialog 2.
     */
    static void refreshTrackInfoViews(Audioplayer_1580876537_5c48126152 activity) {
        View view = activity.trackInfoView;
        // Until dialog 2 has been prepared once there are no views, and the fields are only
        // stored.
        if (view != null) {
            ((TextView) view.findViewById(R.id.track_title)).setText(activity.trackInfoTitle);
            ((TextView) view.findViewById(R.id.track_artist)).setText(activity.trackInfoArtist);
            ((TextView) view.findViewById(R.id.track_album)).setText(activity.trackInfoAlbum);
            ((TextView) view.findViewById(R.id.track_genre)).setText(activity.trackInfoGenre);
            ((TextView) view.findViewById(R.id.track_comment)).setText(activity.trackInfoComment);
            ((TextView) view.findViewById(R.id.track_description)).setText(activity.trackInfoDescription);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id until removeDialog; after that showDialog reuses the
        // same dialog, which is why the kept trackInfoView is refilled rather than rebuilt.
        if (id == 2) {
            prepareTrackInfoDialog(this);
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(shown -> trackInfoDialogShown = false);
            return dialog;
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads a track's info from its file off the main thread and hands it to the listener, or
     * reports that it could not be read.
     */
    final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {

        private final TrackInfoListener listener;

        TrackInfoTask(TrackInfoListener listener) {
            this.listener = listener;
        }

        @Override
        protected TrackInfo doInBackground(String... files) {
            // The retriever is released in the finally block on success and on failure alike.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(files[0], new HashMap<String, String>());
                TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                return info;
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // nothing was held
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (info != null) {
                listener.onTrackInfo(info);
            } else {
                // This removes the pending timeout so it does not show dialog 2 over the toast.
                cancelTrackInfoRequest(Audioplayer_1580876537_5c48126152.this);
                new TrackInfoUnavailable(Audioplayer_1580876537_5c48126152.this).run();
            }
        }
    }

    /**
     * One cell per track, showing its title; tapping it shows the track info.
     */
    final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            cell.setPadding(24, 24, 24, 24);
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem track = tracks.get(position);
            ((TextView) holder.itemView).setText(track.title);
            // Set on every bind, since a recycled cell would otherwise keep the click target of
            // the track it showed before.
            holder.itemView.setOnClickListener(cell -> showTrackInfo(track));
        }

        @Override
        public int getItemCount() {
            // 0 until the first playlist result replaces the list, so the grid starts empty.
            return tracks.size();
        }
    }

    static final class PlaylistResultListener implements PlaylistResolver.PlaylistListener {

        final Audioplayer_1580876537_5c48126152 activity;
        final AudioItem item;

        PlaylistResultListener(Audioplayer_1580876537_5c48126152 activity,
                AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only ERROR_EXPANDING and ERROR_LOADING store the message in lastErrorMessage; every
            // other code is ignored.
            switch (code) {
            // ERROR_EXPANDING falls through to ERROR_LOADING; both only store the message, and the
            // break-less default does nothing.
            case PlaylistResolver.ERROR_EXPANDING:
            case PlaylistResolver.ERROR_LOADING:
                this.activity.lastErrorMessage = message;
            default:
            }
        }

        @Override
        public final void onResult(PlaylistResult result) {
            // The item is passed along, but handlePlaylistResult uses only the result's tracks.
            Audioplayer_1580876537_5c48126152.handlePlaylistResult(this.activity, this.item, result);
        }
    }

    static final class TrackInfoResultListener implements TrackInfoListener {

        final Audioplayer_1580876537_5c48126152 activity;
        final AudioItem item;

        TrackInfoResultListener(Audioplayer_1580876537_5c48126152 activity,
                AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Removing dialog 3 rather than dismissing it makes the next showDialog(3) build a
            // fresh progress dialog.
            this.activity.removeDialog(3);
            // Drops the timeout so it cannot fire after this result and show dialog 2 a second
            // time.
            Audioplayer_1580876537_5c48126152.cancelTrackInfoRequest(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            if (info != null) {
                this.activity.trackInfoArtist = info.artist;
                this.activity.trackInfoAlbum = info.album;
                this.activity.trackInfoGenre = info.genre;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoGenre = "";
            }

            // The retriever reads no comment, so this field is always blank; the description comes
            // from the playlist item, not the file.
            this.activity.trackInfoComment = "";
            this.activity.trackInfoDescription = this.item.description;
            // On the first tap this does nothing because the views do not exist yet;
            // prepareTrackInfoDialog then inflates and fills them before showDialog(2).
            Audioplayer_1580876537_5c48126152.refreshTrackInfoViews(this.activity);
            this.activity.trackInfoDialogShown = true;
            Audioplayer_1580876537_5c48126152.prepareTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoTimeout implements Runnable {

        final Audioplayer_1580876537_5c48126152 activity;
        final AudioItem item;

        TrackInfoTimeout(Audioplayer_1580876537_5c48126152 activity,
                AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Runs 5000 ms after the tap when no result came first, and the result listener's
            // cancel would otherwise have removed it.
            this.activity.removeDialog(3);
            // Cancels the still-running read, so its onPostExecute is skipped and dialog 2 is not
            // shown twice.
            Audioplayer_1580876537_5c48126152.cancelTrackInfoRequest(this.activity);
            Audioplayer_1580876537_5c48126152.prepareTrackInfoDialog(this.activity);
            // The metadata fields are blanked so nothing from an earlier track stays in the
            // dialog.
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
            this.activity.trackInfoComment = "";
            this.activity.trackInfoDescription = this.item.description;
            Audioplayer_1580876537_5c48126152.refreshTrackInfoViews(this.activity);
            this.activity.trackInfoDialogShown = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoUnavailable implements Runnable {

        final Audioplayer_1580876537_5c48126152 activity;

        TrackInfoUnavailable(Audioplayer_1580876537_5c48126152 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only the progress dialog is removed here; the caller has already cancelled the
            // timeout.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
