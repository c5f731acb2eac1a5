package com.velbetor.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache map of AUDIO_CACHE_FILENAME (the registered
 * one, else its file), saves that map and answers SAVED, with the request's extras, or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.velbetor.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.velbetor.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velbetor.app.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = AudioCacheMap.load(this, filename);
            }
            cache.setItemFlag(key, true);
            cache.setItemState(key, CacheItem.State.DOWNLOADED);
            cache.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.velbetor.app.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
