/*
 * Launches the Audioplayer_1580876537_5c48126152 activity under Robolectric and checks what it
 * shows: the playlist's tracks, the load error, the track info dialog and the grid's column count.
 * Each test starts with no current playlist and resets Services afterwards. launch calls
 * Services.settle after setup, and the tests read the screen only after that. The helpers turn the
 * screen into text by walking the visible views, and they find the grid by its place in the
 * layout.
 */
package com.velbetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/** The main screen, launched and used as a person uses it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetPlaylist() {
        // The current playlist is set through a static method, so clearing it keeps one test's
        // playlist from reaching the next.
        Audioplayer_1580876537_5c48126152_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServices() {
        Services.reset();
    }

    private static Audioplayer_1580876537_5c48126152 launch() throws InterruptedException {
        Audioplayer_1580876537_5c48126152 activity = Robolectric.buildActivity(Audioplayer_1580876537_5c48126152.class).setup().get();
        Services.settle();
        return activity;
    }

    /** What the screen shows: the title, then the text of each view shown, one a line. */
    private static String screen(Activity activity) {
        // The title goes first, with each view's text on its own line after it, e.g. the app name
        // followed by three track names.
        StringBuilder text = new StringBuilder(activity.getTitle());
        addTexts(activity.findViewById(android.R.id.content), text);
        return text.toString();
    }

    private static void addTexts(View view, StringBuilder text) {
        // A hidden or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is tested before ViewGroup, so text views count as text and only the other
        // views are walked into.
        if (view instanceof TextView) {
            text.append('\n').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static RecyclerView grid(Activity activity) {
        // The grid is the second child of the content view's first child, and it must stay there
        // for the tests to find it.
        return (RecyclerView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    private static String field(int id) {
        // Reads a field of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Run alone, this is the app's start: it prints what the screen shows. */
    @Test
    public void firstStartShowsTracksAndSecondLoadsThem() throws Exception {
        // With nothing saved yet, the first launch expands the app's tracks and writes
        // playlist.dat.
        String shown = screen(launch());
        System.out.println(shown);
        assertEquals("Velbetor Audio\nMorning\nRiver\nNight", shown);
        assertTrue(app.getFileStreamPath("playlist.dat").exists());

        // With the in-memory playlist cleared, the second launch loads the file, shows the same
        // screen and reads the status as FRESH.
        Audioplayer_1580876537_5c48126152_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(shown, screen(launch()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1580876537_5c48126152_PlaylistManager.readStatus(app));
    }

    @Test
    public void unresolvedPlaylistShowsItsMessage() throws Exception {
        // A file that isn't a playlist makes the load fail, so only the error message is shown
        // below the title.
        try (FileOutputStream out = app.openFileOutput("playlist.dat", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("Velbetor Audio\nUnable to load the playlist", screen(launch()));
    }

    @Test
    public void tappingTrackShowsItsInfo() throws Exception {
        Audioplayer_1580876537_5c48126152 activity = launch();
        String[] files = app.getResources().getStringArray(R.array.track_files);
        // Registers artist, album and genre for the first track's file path.
        DataSource first = DataSource.toDataSource(files[0], new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        grid(activity).getChildAt(0).performClick();
        // A progress dialog shows while the info is read and is gone once the services settle.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        Services.settle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Morning Ann Days Ambient A calm start to the day", field(R.id.track_title) + " " + field(R.id.track_artist)
                + " " + field(R.id.track_album) + " " + field(R.id.track_genre) + " " + field(R.id.track_description));
        assertTrue(activity.trackInfoDialogShown);

        // The info does not come in time: the item's own details are shown.
        CountDownLatch held = new CountDownLatch(1);
        // A task that blocks on held takes the serial AsyncTask executor, so the info read for the
        // second track waits behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        grid(activity).getChildAt(1).performClick();
        // Advances the main looper past the timeout before the blocked read can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1580876537_5c48126152.TRACK_INFO_TIMEOUT_MILLIS));
        held.countDown();
        Services.settle();
        // The artist field is empty, which leaves two spaces between River and the description.
        assertEquals("River  Water over stones", field(R.id.track_title) + " " + field(R.id.track_artist) + " " + field(R.id.track_description));

        // Reading fails: a toast, and no track info later.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2], new HashMap<>()), new IllegalArgumentException());
        grid(activity).getChildAt(2).performClick();
        Services.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1580876537_5c48126152.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // trackInfoTitle still names the second track, because the failed read for the third shows
        // no info.
        assertEquals("River", activity.trackInfoTitle);
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    @Config(qualifiers = "w1440dp-h900dp-mdpi")
    public void gridColumnsFollowTheListWidth() throws Exception {
        Audioplayer_1580876537_5c48126152 activity = launch();
        assertEquals(1440, grid(activity).getWidth());
        // With adaptive columns on, this width gives 3 columns.
        assertEquals(3, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        // attached again, the grid keeps its count
        View grid = grid(activity);
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        // Re-added at index 1, where grid looks for it.
        parent.addView(grid, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());

        // Wraps the activity so that R.bool.adaptive_columns reads false while every other boolean
        // resource is unchanged.
        Context adaptiveOff = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id != R.bool.adaptive_columns && super.getBoolean(id);
                    }
                };
            }
        };
        RecyclerView list = new RecyclerView(adaptiveOff);
        // With adaptive columns off, the manager keeps the 2 columns it was given, even at 1440
        // pixels.
        list.setLayoutManager(new ColumnGridLayoutManager(adaptiveOff, 2));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1440, list.getWidth());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
