/*
 * Serves audio from a local HTTP server and records every AudioCache broadcast and status change,
 * then drives AudioCacheService with start intents and direct API calls, as the app does. The
 * tests check the states, broadcasts, files and notifications that each action leaves behind.
 * setUp builds the server and the receiver and binds the API. tearDown releases any held response,
 * stops the server, resets Services and passes null to registerCache for the three cache file
 * names the tests use, so no test sees another's service.
 */
package com.velbetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.velbetor.app.CacheItem.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache service with its workers, run as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Intents and broadcasts are built from these prefixes; the receiver keeps only the part after
     * the last dot.
     */
    private static final String EXTRA = "com.velbetor.app.extra.";
    private static final String ACTION = "com.velbetor.app.AudioCache.action.";
    private static final String BROADCAST = "com.velbetor.app.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast names, each followed by a space and its error message when the broadcast carries
     * one.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The STATUS extra of each STATUS_CHANGE broadcast, kept in the order they arrive.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Holds a /slow response halfway; the cancel test and tearDown count it down, so a handler
     * waits at most until the test ends.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Updated on every PROGRESS broadcast, so it holds the download notification as it stood at
     * the latest one.
     */
    private Notification progressNotification;
    private HttpServer server;
    private AudioCacheApi api;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, and url reads the real port back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path that starts with /page is served as HTML, so a download of page.mp3 gets a
            // content type that isn't audio.
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declares 20000 bytes, matching the two 10000-byte writes below; /missing sends the
            // same body with a 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                // A /slow request sends its first half, then waits up to 10 seconds for
                // slowRelease, which leaves time to cancel mid-download.
                if (path.startsWith("/slow")) {
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[10000]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        // The progress broadcast has FileDownloader's action rather than an AudioCache one, so it
        // is set on the filter first and the rest are added to it.
        IntentFilter filter = new IntentFilter("com.velbetor.app.FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot, e.g. DOWNLOADED from the full DOWNLOADED
                // action.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (name.equals("PROGRESS")) {
                    progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                } else if (name.equals("STATUS_CHANGE")) {
                    states.add(intent.getStringExtra(EXTRA + "STATUS"));
                } else {
                    String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                    // An error with a message is recorded as ERROR followed by that message, which
                    // the capacity test matches in full.
                    broadcasts.add(message == null ? name : name + " " + message);
                }
            }
        }, filter);
        // Each test binds a fresh API after Services was reset in the previous tearDown.
        api = bind();
    }

    @After
    public void tearDown() {
        // Lets a /slow handler that is still waiting finish before the server stops.
        slowRelease.countDown();
        server.stop(0);
        Services.reset();
        for (String name : new String[] {"a.cache", "b.cache", "c.cache"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheApi bind() {
        Intent intent = new Intent(ACTION + "START", null, app, AudioCacheService.class);
        // The same START intent starts the service and is then passed to onBind.
        AudioCacheService service = Services.start(intent);
        // The binder carries the API object; the cast is unchecked because the binder's type
        // argument is erased at run time.
        return ((ServiceBinder<AudioCacheApi>) service.onBind(intent)).getService();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Starts the service with one action and one string extra, then calls Services.settle before
     * returning.
     */
    private void act(String action, String extra, String value) throws InterruptedException {
        Services.start(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        Services.settle();
    }

    /** Workers run side by side, so the broadcasts are compared in sorted order. */
    private void assertBroadcasts(String... expected) {
        // Sorting both sides makes the check ignore order, and clearing means each call sees only
        // the broadcasts since the previous one.
        Arrays.sort(expected);
        broadcasts.sort(null);
        assertEquals(Arrays.asList(expected), broadcasts);
        broadcasts.clear();
    }

    private static void write(String path) throws IOException {
        // Creates the cache directory first, since a cache path may point into a directory that
        // doesn't exist yet.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A single byte is enough for the file to exist on disk.
            out.write(1);
        }
    }

    private int downloaderStarts() {
        int starts = 0;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Counts recorded start intents whose component is FileDownloader; a repeat request
            // for a cached URI should add none.
            starts += intent.getComponent().getClassName().endsWith("FileDownloader") ? 1 : 0;
        }
        return starts;
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        String uri = url("a.mp3");
        // An immutable pending broadcast with action play; once the download ends, the test finds
        // this action among the sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Services.start(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Returns true here with a connected network; once the active network is cleared below,
        // downloadFile returns false.
        assertTrue(api.downloadFile(uri));
        assertEquals(1, downloaderStarts());
        Services.settle();

        // The item passes through QUEUED, DOWNLOADING and DOWNLOADED, in that order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertBroadcasts("DOWNLOADING", "DOWNLOADED");
        assertTrue(api.isDownloaded(uri));
        // The file holds all 20000 bytes the server sent, and the notification's progress maximum
        // is the same declared length.
        assertEquals(20000, new File(api.getFilePath(uri)).length());
        assertEquals(20000, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A repeat request for a cached URI starts no downloader, broadcasts ALREADY_IN_CACHE and
        // leaves no download notification.
        assertTrue(api.downloadFile(uri));
        assertEquals(0, downloaderStarts());
        Services.settle();
        assertBroadcasts("ALREADY_IN_CACHE");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // OVERWRITE makes a cached URI download again, giving DOWNLOADING and DOWNLOADED once
        // more.
        Services.start(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true));
        assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));
        Services.settle();
        assertBroadcasts("DOWNLOADING", "DOWNLOADED");

        // With no active network, downloadFile returns false and posts no notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(api.downloadFile(url("b.mp3")));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelledAndFailedDownloads() throws Exception {
        String slow = url("slow.mp3");
        api.downloadFile(slow);
        Services.deliver();
        // Spins the main looper for up to 10 seconds until the worker reports DOWNLOADING, so the
        // cancel arrives in the middle of the transfer.
        for (long end = System.currentTimeMillis() + 10000; api.getItem(slow).state != State.DOWNLOADING && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        api.cancelDownload(slow);
        Services.deliver();
        // The held response is released only after the cancel has been delivered.
        slowRelease.countDown();
        Services.settle();
        assertEquals(State.CANCELLED, api.getItem(slow).state);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(api.getFilePath(slow)).exists());
        broadcasts.clear();

        // A 404 and an HTML content type both end in the ERROR state, with a message on the
        // broadcast.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            api.downloadFile(url(name));
            Services.settle();
            assertEquals(State.ERROR, api.getItem(url(name)).state);
            assertTrue(broadcasts.get(0).startsWith("ERROR "));
            broadcasts.clear();
        }
    }

    @Test
    public void deletesDownloadedFile() throws Exception {
        String uri = url("a.mp3");
        write(api.getFilePath(uri));
        // A file on disk plus the downloaded flag is what DELETE removes; afterwards the item is
        // back to READY.
        api.setItemFlag(uri, true);
        act("DELETE", "FROM_URI", uri);
        assertBroadcasts("DELETED");
        assertFalse(new File(api.getFilePath(uri)).exists());
        assertFalse(api.isDownloaded(uri));
        assertEquals(State.READY, api.getItem(uri).state);
    }

    @Test
    public void savesAndLoadsTheMap() throws Exception {
        api.setCurrentFile("a.cache");
        Services.settle();
        // a.cache hasn't been saved yet, so making it the current file broadcasts ERROR.
        assertBroadcasts("ERROR");

        api.setSizeAndState("x", 5, State.DOWNLOADED);
        act("SAVE_CACHE", "FILENAME", "");
        act("SAVE_CACHE", "FILENAME", null);
        // An empty FILENAME and no FILENAME each lead to a save, one SAVED apiece.
        assertBroadcasts("SAVED", "SAVED");
        Intent saveIfChanged = new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        Services.start(saveIfChanged);
        Services.settle();
        // Nothing changed since the last save, so ONLY_IF_CHANGED sends no broadcast.
        assertBroadcasts();

        // a change made while a save runs is saved by the next one
        Services.start(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
        // The 5 ms pause lets the save get under way before setItemState changes the map.
        Thread.sleep(5);
        api.setItemState("y", State.QUEUED);
        Services.settle();
        Services.start(saveIfChanged);
        Services.settle();
        assertBroadcasts("SAVED", "SAVED");

        // A new service instance must read a.cache back from disk, with x still at size 5 and
        // DOWNLOADED.
        Services.reset();
        AudioCacheService.registerCache("a.cache", null);
        api = bind();
        api.setCurrentFile("a.cache");
        Services.settle();
        assertBroadcasts("LOADED");
        assertEquals(5, api.getItem("x").size);
        assertEquals(State.DOWNLOADED, api.getItem("x").state);

        // A LOAD_CACHE without a filename also broadcasts LOADED, and x is still present.
        act("LOAD_CACHE", "FILENAME", null);
        assertBroadcasts("LOADED");
        assertTrue(api.containsItem("x"));
    }

    @Test
    public void switchesAndMergesFiles() throws Exception {
        for (String name : new String[] {"b", "c"}) {
            // Writes b.cache and c.cache directly, each marking a key named after its file as
            // downloaded.
            AudioCacheMap map = new AudioCacheMap(10, null);
            map.setItemFlag(name, true);
            map.save(app, name + ".cache");
        }
        api.setCurrentFile("a.cache");
        api.setItemState("a", State.ERROR);
        Services.settle();
        broadcasts.clear();

        api.setCurrentFile("b.cache");
        Services.settle();
        // Switching to b saves a's map, which gives SAVED, and loads b's, which gives LOADED;
        // afterwards only b's keys are in the current map.
        assertBroadcasts("LOADED", "SAVED");
        assertTrue(AudioCacheMap.load(app, "a.cache").contains("a"));
        assertTrue(api.isDownloaded("b"));
        assertFalse(api.containsItem("a"));

        // Merging adds c's keys to the current map, and c.cache is deleted from disk.
        api.loadAndMerge("c.cache");
        Services.settle();
        assertBroadcasts("LOADED");
        assertTrue(api.isDownloaded("b"));
        assertTrue(api.isDownloaded("c"));
        assertFalse(app.getFileStreamPath("c.cache").exists());

        // a file that is not the current one can be loaded again
        for (int i = 0; i < 2; i++) {
            Services.start(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "a.cache"));
            // Each start is still recorded even though a.cache was loaded before.
            assertNotNull(shadowOf(app).peekNextStartedService());
            Services.settle();
        }
    }

    @Test
    public void downloadForAnotherFileIsRecordedInIt() throws Exception {
        api.setCurrentFile("a.cache");
        Services.settle();
        String uri = url("a.mp3");
        // The download starts while a.cache is current, and setCurrentFile switches to b before it
        // finishes.
        api.downloadFile(uri);
        api.setCurrentFile("b.cache");
        Services.settle();

        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertFalse(api.containsItem(uri));
        // The finished download is recorded in a.cache rather than b's map, and the audio file
        // stays on disk.
        assertTrue(AudioCacheMap.load(app, "a.cache").isDownloaded(uri));
        assertTrue(new File(api.getFilePath(uri)).exists());
    }

    @Test
    public void dropsOldestPastCapacity() throws Exception {
        write(api.getFilePath("first"));
        api.setItemFlag("first", true);
        api.setItemFlag("second", true);
        // first, second and capacity minus one k keys make capacity plus one items, so the oldest,
        // first, is dropped along with its file.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity() - 1; i++) {
            api.setItemState("k" + i, State.QUEUED);
        }
        Services.settle();
        assertBroadcasts("DELETED");
        assertFalse(api.containsItem("first"));
        assertFalse(new File(api.getFilePath("first")).exists());

        // One more key pushes the map past capacity again, so second is dropped next.
        api.setItemState("one more", State.QUEUED);
        Services.settle();
        // second has no file on disk, so dropping it broadcasts ERROR with the path that couldn't
        // be deleted.
        assertBroadcasts("ERROR Unable to delete " + api.getFilePath("second"));
    }

    @Test
    public void answersQueriesFromTheCurrentMap() {
        String uri = url("a.mp3");
        // setSize and setItemState change the current map at once, so the queries below need no
        // settle.
        api.setSize(uri, 7);
        api.setItemState(uri, State.QUEUED);
        assertTrue(api.containsItem(uri));
        assertFalse(api.isDownloaded(uri));
        assertEquals(7, api.getItem(uri).size);
        // getSourceName turns a cache path back into its URI and gives nothing for a path outside
        // the cache directory.
        assertEquals(uri, api.getSourceName(api.getFilePath(uri)));
        assertEquals("", api.getSourceName("/elsewhere"));
        assertEquals(new File(app.getFilesDir(), "audio").getPath(), api.getCacheDirectory());
        assertTrue(api.getFilePath(uri).startsWith(api.getCacheDirectory() + "/"));
        assertNotNull(api.getItem("unknown"));
        // An unknown key still gets an item, in the READY state.
        assertEquals(State.READY, api.getItem("unknown").state);
    }
}
