/*
 * Runs the same playlist scenarios against two playlist manager classes under Robolectric, with
 * the test parameter choosing which class every helper calls. Each scenario sets the manager's
 * static current playlist, starts service intents through Services, and waits for all work to
 * finish. It then checks the local broadcasts captured by the receiver registered before each
 * test, the files in app storage, the current playlist and the status read back from shared
 * preferences. The current playlist is cleared before each test and the running services are torn
 * down after it, so no state leaks between runs.
 */
package com.velbetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Both builds of the playlist manager, run as Android runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are this prefix plus a name, for example EXTRA + "FILENAME"; the managers are
     * expected to use the same keys.
     */
    private static final String EXTRA = "com.velbetor.app.PlaylistManager.extra.";

    /**
     * Each array is one constructor argument, and "{0}" labels each run with that string.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> builds() {
        return Arrays.asList(new Object[] {"1c604df530"}, new Object[] {"5c48126152"});
    }

    /**
     * True only for the first parameter string; every helper branches on it to call the matching
     * class's static methods.
     */
    private final boolean older;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds received broadcasts in delivery order; run clears it, so assertions see only the
     * latest batch.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String build) {
        older = build.equals("1c604df530");
    }

    @Before
    public void listen() {
        // The current playlist is static in the manager class, so without this a playlist set by
        // one test would carry into the next.
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        // Actions are built as prefix + "broadcast." + name, the same length that labels strips
        // off.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // An intent matches only if the filter lists every category the intent carries, so
        // broadcasts tagged with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServices() {
        // Services keeps its controllers in a static map, so this destroys them and the next test
        // creates fresh service instances.
        Services.reset();
    }

    private String prefix() {
        return older ? Audioplayer_1580875771_1c604df530_PlaylistManager.getActionPrefix()
                : Audioplayer_1580876537_5c48126152_PlaylistManager.getActionPrefix();
    }

    private Playlist current() {
        return older ? Audioplayer_1580875771_1c604df530_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1580876537_5c48126152_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        if (older) {
            Audioplayer_1580875771_1c604df530_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audioplayer_1580876537_5c48126152_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private PlaylistStatus status() {
        return older ? Audioplayer_1580875771_1c604df530_PlaylistManager.readStatus(app)
                : Audioplayer_1580876537_5c48126152_PlaylistManager.readStatus(app);
    }

    private Intent load(String filename) {
        return older ? Audioplayer_1580875771_1c604df530_PlaylistManager.createLoadIntent(app, filename)
                : Audioplayer_1580876537_5c48126152_PlaylistManager.createLoadIntent(app, filename);
    }

    private Intent action(String action, String filename) {
        // The intent names the selected manager class so that Services.start can look up its
        // service by class name.
        Intent intent = new Intent(prefix() + "action." + action, null, app, older
                ? Audioplayer_1580875771_1c604df530_PlaylistManager.class : Audioplayer_1580876537_5c48126152_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // The four resource arrays supply the track fields for EXPAND, and SAVE_AFTER_EXPANDING is
        // why the tests expect PLAYLIST_SAVED right after PLAYLIST_EXPANDED.
        return action("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent... intents) throws InterruptedException {
        broadcasts.clear();
        for (Intent intent : intents) {
            // Each intent goes to the one instance of its service, in the order given; settle then
            // runs workers, broadcasts and follow-up starts until nothing is left.
            Services.start(intent);
        }
        Services.settle();
    }

    /** Checks the broadcasts sent, by action, and the status each carries where it carries one. */
    private void assertBroadcasts(String... expected) {
        assertEquals(Arrays.asList(expected), labels());
    }

    private List<String> labels() {
        List<String> actual = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Strips prefix and "broadcast." and appends any status; for example an ERROR
            // broadcast with STATUS ERROR_LOADING becomes "ERROR ERROR_LOADING".
            actual.add(intent.getAction().substring(prefix().length() + "broadcast.".length()) + (status == null ? "" : " " + status));
        }
        return actual;
    }

    /**
     * Builds a new object on each call, with one track and distinct field values, so a round trip
     * can show that each field survived.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist();
        playlist.id = "walks";
        playlist.name = "Walks";
        playlist.description = "Sounds for a walk";
        playlist.author = "Ann";
        playlist.tracks.add(new AudioItem("https://audio.example.com/a.mp3", "A", "first", "music"));
        return playlist;
    }

    @Test
    public void savesAndLoadsPlaylist() throws Exception {
        setCurrent(playlist());
        run(action("SAVE", "walks.list"));
        assertBroadcasts("PLAYLIST_SAVED");
        assertTrue(app.getFileStreamPath("walks.list").length() > 0);

        // Clearing before the load shows that the values checked next came from the file, not from
        // memory.
        setCurrent(null);
        run(load("walks.list"));
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals("walks.list", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("walks", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Sounds for a walk", current().description);
        assertEquals("first", current().tracks.get(0).description);
        // A successful load also hands the very same playlist object to AudioService.
        assertSame(current(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadFailures() throws Exception {
        // A missing file is reported as PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty name
        // yields an ERROR broadcast instead.
        run(load("missing.list"));
        assertBroadcasts("PLAYLIST_NOT_LOADED NOT_FOUND");

        run(load(""));
        assertBroadcasts("ERROR ERROR_LOADING");

        setCurrent(playlist());
        run(action("SAVE", "old.list"));
        File file = app.getFileStreamPath("old.list");
        // Back-dates the file by 60,000 ms, so a 30,000 ms limit rejects it as STALE and a 120,000
        // ms limit accepts it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 60_000));
        run(load("old.list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 30_000L));
        assertBroadcasts("PLAYLIST_NOT_LOADED STALE");

        run(load("old.list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 120_000L));
        assertBroadcasts("PLAYLIST_LOADED");
    }

    @Test
    public void expandsSavesAndLoadsBack() throws Exception {
        setCurrent(playlist());
        run(expand("walks.list"));
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("walks", current().id);
        assertEquals("Ann", current().author);
        // Expanding keeps the playlist's id and author but raises the track count from 1 to 3.
        assertEquals(3, current().tracks.size());
        assertEquals("River", current().tracks.get(1).title);
        assertEquals("nature", current().tracks.get(2).type);
        assertSame(current(), AudioService.playlist);

        setCurrent(null);
        // Loading the saved file back shows that the expanded tracks were written to disk.
        run(load("walks.list"));
        assertEquals("Crickets after dark", current().tracks.get(2).description);
        assertEquals(3, current().tracks.size());
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrName() throws Exception {
        // No playlist is current here because listen cleared it, so EXPAND has nothing to work on.
        run(expand("walks.list"));
        assertBroadcasts("ERROR ERROR_EXPANDING");

        run(action("SAVE", "walks.list"));
        assertBroadcasts("ERROR ERROR_SAVING");

        setCurrent(playlist());
        run(action("SAVE", ""));
        assertBroadcasts("ERROR ERROR_SAVING");
        // Neither failed save leaves a walks.list file behind.
        assertFalse(app.getFileStreamPath("walks.list").exists());
    }

    @Test
    public void cancelWhileWorking() throws Exception {
        setCurrent(playlist());
        // Saving first gives the LOAD and EXPAND tasks a file to work on.
        run(action("SAVE", "walks.list"));
        for (String work : new String[] {"LOAD", "EXPAND"}) {
            broadcasts.clear();
            // An intent the worker ignores brings the service up, so that its worker can be held.
            android.app.Service service = Services.start(action("START", null));
            Looper worker = null;
            // Takes the last looper other than the main one to be the service's worker.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    worker = looper;
                }
            }
            // The worker is held with the task in its hands while CANCEL reaches onStartCommand.
            shadowOf(worker).pause();
            Services.start(work.equals("LOAD") ? load("walks.list") : expand("walks.list"));
            // CANCEL reaches onStartCommand while the task still sits on the paused worker, and
            // the service must stop itself at once.
            Services.start(action("CANCEL", null));
            assertTrue(shadowOf(service).isStoppedBySelf());
            // Once resumed, the task must report the cancel; "LOAD" + "ING" gives
            // CANCELLED_LOADING and "EXPAND" + "ING" gives CANCELLED_EXPANDING.
            shadowOf(worker).unPause();
            Services.settle();
            assertBroadcasts("ERROR CANCELLED_" + work + "ING");
        }
    }

    @Test
    public void statusChecksReadStoredStatus() {
        // The preferences file is named by the action prefix without its last character.
        String prefs = prefix().substring(0, prefix().length() - 1);
        for (PlaylistStatus stored : PlaylistStatus.values()) {
            // commit writes synchronously, so readStatus sees the new value straight away.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
            boolean expanding = stored == PlaylistStatus.EXPANDING;
            // EXPANDING counts as loading and as saving at the same time.
            boolean loading = expanding || stored == PlaylistStatus.LOADING;
            boolean saving = expanding || stored == PlaylistStatus.SAVING;
            assertEquals(stored, status());
            // The two classes give the loading and saving checks different names, so each is
            // called directly.
            if (older) {
                assertEquals(expanding, Audioplayer_1580875771_1c604df530_PlaylistManager.isExpanding(app));
                assertEquals(loading, Audioplayer_1580875771_1c604df530_PlaylistManager.isLoadingOrExpanding(app));
                assertEquals(saving, Audioplayer_1580875771_1c604df530_PlaylistManager.isSavingOrExpanding(app));
            } else {
                assertEquals(expanding, Audioplayer_1580876537_5c48126152_PlaylistManager.isExpanding(app));
                assertEquals(loading, Audioplayer_1580876537_5c48126152_PlaylistManager.isBusyLoading(app));
                assertEquals(saving, Audioplayer_1580876537_5c48126152_PlaylistManager.isBusySaving(app));
            }
        }
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        // With the stored key gone, readStatus falls back to UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
    }
}
