/*
 * Downloads on the IntentService worker thread, one queued intent after another. CANCEL requests
 * take effect right away through onStartCommand, which runs as each intent is delivered and adds
 * the URI to the cancelled set. The copy loop checks that set after every chunk, so a running
 * download can be cut short. The CANCEL intent is then queued like any other, and when it is
 * handled it removes the mark. Every outcome is sent as a local broadcast carrying the request's
 * URI, path and AUDIO_CACHE_FILENAME.
 */
package com.velbetor.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.velbetor.app.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.velbetor.app.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.velbetor.app.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.velbetor.app.extra.TO_PATH";

    /**
     * The URIs whose downloads were cancelled. CANCEL is acted on in onStartCommand, so it reaches
     * the download that is running as well as those still queued.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs at delivery, before any queued work, so it can mark the download that is
            // in progress.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // Removing the mark lets a later request for the same URI download again.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // the downloads queued before this request have been handled
            cancelled.remove(uri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.velbetor.app.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // A 4xx or 5xx response becomes an IOException caught below, giving ERROR with a
            // message such as "HTTP 404 Not Found".
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velbetor.app.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ";" is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg". A rejected type sends ERROR with no DOWNLOADING broadcast
            // first.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type);
            }
            broadcast(intent, "DOWNLOADING", new Intent());
            // getContentLength returns -1 when the length is unknown, so TOTAL_BYTES is -1 in that
            // case.
            long total = connection.getContentLength();
            long progress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // Each pass writes up to 8192 bytes and sends one PROGRESS broadcast. The loop
                // ends at end of stream or when the URI is marked cancelled after a read, and the
                // chunk read at that point is not written.
                for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(uri); ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    broadcast(intent, "PROGRESS", new Intent()
                            .putExtra("com.velbetor.app.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.velbetor.app.extra.TOTAL_BYTES", total));
                }
            }
            // The mark stays until the CANCEL intent is handled, so it is still visible here and
            // the partial file is deleted.
            if (cancelled.contains(uri)) {
                file.delete();
                broadcast(intent, "CANCELLED", new Intent());
            } else {
                // DOWNLOADED carries all of the request's extras; broadcast() then sets the three
                // shared ones to the same values.
                broadcast(intent, "DOWNLOADED", new Intent().putExtras(intent));
            }
        } catch (IOException e) {
            // Any file already at TO_PATH is deleted, including when the failure happened before
            // writing began.
            file.delete();
            broadcast(intent, "ERROR", new Intent().putExtra("com.velbetor.app.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Receivers can match a result to its request by FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME,
     * which every broadcast carries. The action is the broadcast prefix followed by the result
     * name.
     */
    private void broadcast(Intent request, String result, Intent broadcast) {
        broadcast.setAction(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra("com.velbetor.app.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.velbetor.app.extra.AUDIO_CACHE_FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
