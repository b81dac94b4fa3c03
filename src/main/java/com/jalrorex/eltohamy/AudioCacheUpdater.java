package com.jalrorex.eltohamy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download (KEY, its file at PATH) as downloaded in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the current one: in its registered map when there is
 * one, else in the map read from the file, and writes the map to the file. Started in the
 * foreground; answers with a SAVED or ERROR local broadcast carrying all extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.example.player.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.example.player.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.player.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.example.player.extra.KEY";
    public static final String EXTRA_PATH = "com.example.player.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        try {
            // A registered map is updated in place, so its holders see the change. Otherwise the
            // map read from the file is updated and never registered.
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // When there is no file yet, start from an empty map, so the first finished
                    // download creates the file.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the name is kept. The map resolves it against its own download directory, so
            // PATH must lie in that directory.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setFlag(key, true);
            // The status is set last, so its listener sees the name and flag already set.
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so a receiver can match the reply by KEY and filename.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
