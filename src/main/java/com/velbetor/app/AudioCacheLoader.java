/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time. It reads the
 * file named by FILENAME into an AudioCacheMap and registers that map with AudioCacheService under
 * the same name. It then reports the outcome in a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.velbetor.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME, registers it with AudioCacheService under that name
 * and answers with a LOADED, FILE_NOT_FOUND or ERROR broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velbetor.app.extra.FILENAME");
        String result = "LOADED";
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to be
        // reported on its own.
        try {
            // The map is registered only after load returns; a failed read registers nothing.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action is, for example, "com.velbetor.app.AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("com.velbetor.app.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velbetor.app.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed back to the receiver, defaulting to false; nothing here
        // acts on it.
        broadcast.putExtra("com.velbetor.app.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.velbetor.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
