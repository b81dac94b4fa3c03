package com.jalrorex.eltohamy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache map from the app's private file of a filename and registers it under that name
 * (AudioCacheService.putCache). Answers with a LOADED, FILE_NOT_FOUND or ERROR local broadcast
 * carrying the filename and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.example.player.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.example.player.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.example.player.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.example.player.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // The map is registered only when the whole file was read; a missing or broken file
            // leaves the registry as it was.
            AudioCacheService.putCache(filename, read(this, filename));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The flag is echoed so the receiver can act on what the request asked for; when the extra
        // is absent it is false.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads a cache map from the private file.
     *
     * @throws FileNotFoundException When there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // With no delete listener, items past the default size that are evicted during the read
        // delete their files silently.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // AtomicFile.openRead restores the backup left by an interrupted write before reading.
        InputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead();
        try {
            cacheMap.read(in);
        } finally {
            in.close();
        }
        return cacheMap;
    }
}
