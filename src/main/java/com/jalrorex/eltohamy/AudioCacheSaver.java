package com.jalrorex.eltohamy;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the cache map registered under a filename (AudioCacheService.putCache) to the app's
 * private file of that name. Started in the foreground; answers with a SAVED, CANCELLED (no map is
 * registered under the name) or ERROR local broadcast carrying the filename.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.example.player.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.example.player.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.example.player.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.example.player.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The saver runs in the foreground from creation, under its own notification id, separate
        // from the updater's.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The registered map is written as it is, without a copy; changes made during the write
        // wait on the map's lock.
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // The action stays CANCELLED when no map is registered, and then no file is touched.
        String action = BROADCAST_CANCELLED;
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes a cache map to the private file; a failed write leaves the previous file as it was.
     */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // Until finishWrite, the previous file is kept as a backup; failWrite puts it back.
        FileOutputStream out = file.startWrite();
        try {
            cacheMap.write(out);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * The foreground notification of the saver and the updater, on the cache service's channel.
     */
    static Notification buildNotification(Context context) {
        // "audio_cache" must be the id of the channel the cache service registers.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }
}
