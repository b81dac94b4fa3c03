/*
 * Keeps audio cache maps, one per cache filename, in a static concurrent registry and treats one
 * of them as the current map, which every public query, download, delete and setter works on.
 * Loads, saves, downloads and updates of non-current maps are handed to the services
 * AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater by intent. Their results
 * come back as local broadcasts to four inner receivers, which onCreate registers and onDestroy
 * unregisters; these receivers update state and re-announce outcomes as AudioCache broadcasts.
 * savingFilename, loadingFilename and pendingFilename track the save and load in flight.
 * downloadCount and pendingDownloads track downloads under a foreground notification, and when the
 * count reaches zero the service saves changed state and leaves the foreground. Unsaved changes
 * are detected by comparing lastChangeTime with lastSaveTime.
 */
package com.jalrorex.eltohamy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fields are read and written from onStartCommand, the public methods and the local broadcast
 * receivers. LocalBroadcastManager delivers broadcasts on the main thread, so this state is
 * touched from that one thread.
 */
public class AudioCacheService extends Service implements AudioCacheEventListener  {

    /**
     * Assigned in onCreate. Every outgoing broadcast and every receiver registration goes through
     * it, so these messages stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Key under which currentCache is stored in audioCacheMaps. It is empty until selectCache
     * runs. queueDownload and cancelDownload send it as AUDIO_CACHE_FILENAME, so downloader
     * replies can be matched to the map they were made for.
     */
    private String currentFilename = "";

    /**
     * Name to load once the save or load in flight ends. loadFile clears it when it starts that
     * same name, and every saver outcome loads and then clears it.
     */
    private String pendingFilename = "";

    /**
     * Used to repost the progress notification under the foreground notification id, so each
     * update replaces the notification rather than adding a new one.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Count of downloads under the foreground notification. showForegroundNotification raises it
     * once per download sent to FileDownloader, and each counted completion, cancel or error
     * lowers it. At zero or below it is reset to 0 and the foreground ends.
     */
    private int downloadCount;

    /**
     * Wall-clock milliseconds. Changes are unsaved while lastChangeTime > lastSaveTime; for
     * example, a change at 5000 after a save confirmed at 4000 needs saving. Both start at 0, so a
     * fresh service has nothing to save.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Filename of the save in flight. A repeated startSaving for the same name is skipped, and the
     * saver receiver acts only on results whose filename matches this one. onCreate sets it to ""
     * when it registers the saver receiver.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Filename of the load in flight. A repeated loadFile for the same name is dropped. The loader
     * receiver clears it on a matching normal LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs sent to FileDownloader and not yet finished. It is null rather than empty when nothing
     * is pending, so every removal site nulls it once it empties, and isPending handles null.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * If set, it receives each status change after the STATUS_CHANGE local broadcast has gone out.
     */
    private AudioCacheEventListener.StatusListener statusListener;

    /**
     * Static, so it is shared by all instances and outlives a destroyed service within the
     * process. putCache creates it lazily. ConcurrentHashMap rejects null keys and values, which
     * is why putCache filters out null and empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Each call counts one more download and posts the notification under the same id. Calls while
     * already in the foreground only replace the notification content.
     */
    private void showForegroundNotification(Notification notification) {
        downloadCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null cacheMap removes the entry for the name, and any
     * other map replaces whatever was stored under it.
     */
    static public void putCache(String filename, AudioCacheMap cacheMap) {
        if(filename == null || filename.length() == 0) {
            return;
        }

        if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<>();
            if (audioCacheMaps == null) {
                return;
            }
        }

        if (cacheMap != null) {
            // Put (or replace) the cache map
            audioCacheMaps.put(filename, cacheMap);
        } else {
            // Remove the cache map
            audioCacheMaps.remove(filename);
        }
    }

    /**
     * Retrieves the AudioCacheMap for a filename.
     *
     * @param filename The filename of the cache to get.
     * @return The AudioCacheMap or null if one cannot be found.
     */
    static public AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name and before any putCache has created the registry.
        if(filename == null || filename.length() == 0) {
            return null;
        }
        if(audioCacheMaps != null) {
            return audioCacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Remember that this filename does not exist.
     *
     * @param filename The name of the file that was not found.
     */
    static private void markNotFound(Context context, String filename) {
        // Writes the boolean "notfound_" + filename to the private preferences
        // "AudioCacheService"; for example, "old.cache" becomes key "notfound_old.cache".
        // mergeAndDeleteFile reads that key to skip files already known to be gone. apply() writes
        // to disk asynchronously.
        if(filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences sharedPreferences
            = context.getSharedPreferences
                ("AudioCacheService", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor
                = sharedPreferences.edit();
            if(editor != null) {
                String key =
                    "notfound_" + String.valueOf(filename);
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Attached to every map this service makes current. It turns AudioCacheMap delete results into
     * a DELETED broadcast, or into an ERROR broadcast whose message is the unable_to_delete_file
     * string formatted with the reported message.
     */
    private AudioCacheMap.DeleteListener deleteListener
        = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(
            String fromUri,
            String message,
            boolean success) {

            if (success) {
                broadcastDeleted(fromUri, message);
            } else {
                broadcastErrorMessage(
                    fromUri, getString(
                        R.string.unable_to_delete_file, message));
            }
        }
    };

    /**
     * Built at field initialisation, before onCreate, with the default size of 1024. onCreate
     * attaches the status listener to it, or replaces it first if it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Bridges map status changes to the rest of the app. It sends a STATUS_CHANGE broadcast
     * carrying the enum name and the key, then forwards the change to statusListener.
     */
    private AudioCacheEventListener.StatusListener cacheStatusListener
        = new AudioCacheEventListener.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheItemStatus status) {
            // Stamping the change time is what makes hasUnsavedChanges true, so a later
            // saveIfChanged, run when the download count reaches zero or in onDestroy, writes this
            // change.
            lastChangeTime = System.currentTimeMillis();

            Intent myIntent = new Intent();
            myIntent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
            myIntent.putExtra("com.example.player.extra.STATUS", status.name());
            myIntent.putExtra("com.example.player.extra.FILE", filename);

            localBroadcastManager.sendBroadcast(myIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Makes filename the current cache. With no stored map, it stores a fresh empty map under the
     * name and starts loading the file, whose LOADED result calls back here with merging allowed.
     * With a stored map, it takes that map over, optionally merging the previous current map into
     * it first. currentFilename is set last, in both branches.
     */
    private void selectCache(
        String filename, boolean allowMerging) {

        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            // The placeholder stored here is what the loader receiver finds when LOADED arrives.
            // If a different map is stored under the name by then, the placeholder's entries are
            // merged into it.
            currentCache = new AudioCacheMap(
                AudioCacheService.getDefaultCacheSize(), deleteListener);

            currentCache.statusListener = cacheStatusListener;

            putCache(filename, currentCache);

            loadFile(filename);
        } else {
            // The registry is static, so a stored map can still carry listeners from another
            // service instance or none at all. Re-attaching them routes its events to this
            // instance.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;

            // switchFile passes false when leaving a named file, so one file's entries are not
            // copied into the next. It passes true when no filename was set yet, and the loader
            // receiver passes true after a load.
            if (allowMerging) {
                if (currentCache != null && cacheMap != currentCache) {
                    cacheMap.merge(currentCache);
                }
            }

            currentCache = cacheMap;
        }

        currentFilename = filename;
    }

    /**
     * Runs when the foreground download count reaches zero and in onDestroy. Nothing is written
     * while lastChangeTime is not past lastSaveTime.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // lastSaveTime is set only when the saver confirms SAVED
            // for the filename being saved.
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Saves the current map under the given name whether or not anything changed. switchFile uses
     * it before leaving a file, and the SAVE_CACHE action uses it.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }


    /**
     * Starts AudioCacheLoader for the filename, which answers with broadcasts handled by
     * AudioCacheLoaderReceiver. A null or empty name, or the name already loading, is dropped.
     */
    final void loadFile(String filename) {
        if(filename == null || filename.length() == 0) {
            return;
        }
        if(filename.equals(loadingFilename)) {
            // Already loading
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(
            "com.example.player.extra.FILENAME", filename);
        // Recorded before the service starts, so a loader reply can only be matched against this
        // name.
        loadingFilename = filename;
        startService(intent);
        if(filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Handles the four loader outcomes. The MERGE_AND_DELETE extra tells apart requests made by
     * mergeAndDeleteFile from normal loads made by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(
                    "com.example.player.extra.FILENAME");

                if(filename == null || filename.length() == 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.example.player.extra.MERGE_AND_DELETE", false);

                // Merge-and-delete path. For example, with current "main" and request "old":
                // "old"'s map receives main's entries, becomes current and is stored under "main".
                // The file "old" is then deleted from the app's files directory, marked not found,
                // and its registry entry removed. Nothing happens when the name is the current one
                // or no map is stored under it.
                if(mergeAndDelete) {
                    boolean deleted = false;
                    if (filename != null && filename.length() > 0) {
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap otherCacheMap
                                = AudioCacheService.this.getCache(filename);

                            if (otherCacheMap != null) {
                                otherCacheMap.deleteListener = deleteListener;
                                otherCacheMap.statusListener = cacheStatusListener;

                                if (otherCacheMap != currentCache) {
                                    if (currentCache != null) {
                                        otherCacheMap.merge(currentCache);
                                    }
                                }

                                currentCache = otherCacheMap;
                                // Stored under currentFilename, so the merged map replaces the
                                // earlier one in the registry and is what later saves of the
                                // current file write.
                                AudioCacheService.this.putCache(currentFilename, currentCache);

                                // Delete the file
                                final File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                String pathName = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask.DeleteCallback
                                        callback = new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onComplete(boolean result) {
                                                // Don't care what the result is
                                            }
                                        };

                                    // The result is not awaited. The not-found mark and the
                                    // registry removal below happen whether or not the delete
                                    // succeeds.
                                    new FileDeleteTask(callback).execute(pathName);
                                }

                                // The mark stops mergeAndDeleteFile from asking the loader for
                                // this file again.
                                AudioCacheService.this.markNotFound(
                                    AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    // Remove the cache map
                                    if (audioCacheMaps != null) {
                                        audioCacheMaps.remove(filename);
                                    }
                                }

                                deleted = true;
                            }
                        }
                    }
                    // The merged map counts as changed, so the next saveIfChanged writes it. The
                    // LOADED broadcast names the merged-away file, not the current one.
                    if(deleted) {
                        lastChangeTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else {
                    // Normal loads are honoured only for the current filename. A result for a file
                    // switched away from in the meantime is ignored.
                    if (filename.equals(currentFilename)) {
                        // Merging is allowed so entries set on the placeholder map while loading
                        // are kept when a different loaded map is found under the name.
                        AudioCacheService.this.selectCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Marks the selected map as changed relative to the last save.
                        lastChangeTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                    "com.example.player.extra.FILENAME");
                // Reported only when it matches the load in flight, so results of superseded
                // requests are not announced.
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(
                    "com.example.player.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.example.player.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is remembered through markNotFound and not
                // reported. In normal mode a matching load yields a generic ERROR broadcast.
                if(mergeAndDelete) {
                    AudioCacheService.this.markNotFound(
                        AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                    "com.example.player.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.example.player.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped without a broadcast.
                if(!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The intent carries only the filename, so the map is put into the static registry under that
     * name first. Null or empty names, a null map, or a name already saving start nothing.
     * ContextCompat.startForegroundService uses startForegroundService on Android 8 and later.
     */
    private void startSaving(
        String filename, AudioCacheMap cacheMap) {

        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    AudioCacheService.putCache(filename, cacheMap);
                    intent.putExtra("com.example.player.extra.FILENAME", filename);
                    // A different name replaces the one in flight, so the saver receiver then
                    // matches only this newer save's result.
                    savingFilename = filename;
                    ContextCompat.startForegroundService(
                        this, intent);
                }
            }
        }
    }


    /**
     * Strictly greater: changes and saves stamped in the same millisecond count as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so progress updates only change the text and progress bar. It uses
     * channel "audio_cache", which onCreate creates on Android 8 and later. Ongoing and
     * only-alert-once keep repeated updates silent and not dismissable.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            String title = getString(R.string.status_downloading);

            notificationBuilder
                = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache")
                    .setContentTitle(title)
                    .setCategory(
                        NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(
                        android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles FileDownloader events. AUDIO_CACHE_FILENAME names the map the download was queued
     * for. Events for another map are acted on only when the current map also holds the URI, and a
     * finished download for another map is additionally handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final String cacheFilename = intent.getStringExtra(
                "com.example.player.extra.AUDIO_CACHE_FILENAME");
            // For example, queued while "a" was current and received after switching to "b": "a"
            // is not "b", so this is false.
            boolean belongsToCurrentCacheMap = (cacheFilename != null
                && cacheFilename.equals(currentFilename));

            // DOWNLOADING marks the item in the current map, records it as pending and
            // re-announces it.
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(
                    "com.example.player.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (!belongsToCurrentCacheMap) {
                        if (!currentCache.contains(fromUri)) {
                            // The fromUri object is in neither the current
                            // cache map nor the cache map for this intent.
                            // Do nothing.
                            return;
                        }
                    }

                    final String toPath = intent.getStringExtra(
                        "com.example.player.extra.TO_PATH");

                    currentCache.setStatus(
                        fromUri, CacheItem.CacheItemStatus.DOWNLOADING);

                    // ArraySet ignores duplicates, so a URI already added by queueDownload is
                    // still held once.
                    addPendingDownload(fromUri);

                    AudioCacheService.this.broadcastDownloading(
                        fromUri, toPath);
                }
            }

            // This is a plain if, and the following else-if chain hangs off it. Each action string
            // matches one branch only, and the early returns above end a DOWNLOADING event.
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                    "com.example.player.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Unlike the other branches, this one does not return early, so the updater
                    // hand-off below still runs for downloads of other maps.
                    boolean isInCacheMap = true;

                    if (!belongsToCurrentCacheMap) {
                        if (!currentCache.contains(fromUri)) {
                            // The fromUri object is in neither the current
                            // cache map nor the cache map for this intent.
                            // Do nothing.
                            isInCacheMap = false;
                        }
                    }

                    if (isInCacheMap) {
                        final String toPath = intent.getStringExtra(
                            "com.example.player.extra.TO_PATH");

                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(
                            fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        // The autoplay PendingIntent is fired only when AUTOPLAY is true. A
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(
                            "com.example.player.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent
                                = intent.getParcelableExtra(
                                "com.example.player.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Do nothing
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingDownloads below, because
                        // isPending would be false afterwards. Only downloads queued for the
                        // current map, or still pending here, lower the count.
                        boolean stopNotification =
                            (belongsToCurrentCacheMap
                                || AudioCacheService.this.isPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(
                            fromUri, toPath);

                        // At zero the changed state is saved, then stopForeground(true) removes
                        // the download notification.
                        if (stopNotification) {
                            // Decrement the download count. When it reaches
                            // zero, the foreground notification will stop.
                            downloadCount -= 1;

                            // Clamped to 0, so extra completions cannot drive the count negative
                            // and delay the next stop.
                            if (downloadCount <= 0) {
                                // Stop the notification
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true /* removeNotification */);
                            }
                        }
                    }

                    // A download queued for another map is forwarded to AudioCacheUpdater with all
                    // original extras, plus the cache filename as AUDIO_CACHE_FILENAME, the URI as
                    // KEY and the path as PATH. Its reply arrives in AudioCacheUpdaterReceiver.
                    if (!belongsToCurrentCacheMap) {
                        final String filePath = intent.getStringExtra(
                            "com.example.player.extra.TO_PATH");

                        if (cacheFilename != null && !cacheFilename.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && filePath != null && !filePath.isEmpty()) {

                            Intent updaterIntent = new Intent(
                                "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null /* uri */,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                            if(intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(
                                "com.example.player.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra(
                                "com.example.player.extra.KEY", fromUri);
                            updaterIntent.putExtra(
                                "com.example.player.extra.PATH", filePath);

                            ContextCompat.startForegroundService(
                                AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only updates the notification; no AudioCache broadcast is sent.
                final String fromUri = intent.getStringExtra(
                    "com.example.player.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (!belongsToCurrentCacheMap) {
                        if (!currentCache.contains(fromUri)) {
                            // The fromUri object is in neither the current
                            // cache map nor the cache map for this intent.
                            // Do nothing.
                            return;
                        }
                    }

                    final long progressBytes = intent.getLongExtra(
                        "com.example.player.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra(
                        "com.example.player.extra.TOTAL_BYTES", 0L);

                    String fileName = "";
                    final String filePath = intent.getStringExtra(
                        "com.example.player.extra.TO_PATH");
                    if (filePath != null) {
                        // The text shown is the last path segment. '/' is tried first, then '\\':
                        // "/data/x/track.mp3" gives "track.mp3", and a path with neither separator
                        // is shown whole.
                        int index = filePath.lastIndexOf('/');
                        if (index < 0) {
                            index = filePath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = filePath.substring(index + 1);
                        } else {
                            fileName = filePath;
                        }
                    }
                    // Missing byte extras default to 0. setProgress takes max first, then current,
                    // with indeterminate false.
                    final NotificationCompat.Builder notificationBuilder
                        = AudioCacheService.this.getNotificationBuilder();
                    final Notification notification = notificationBuilder
                        .setContentText(fileName)
                        .setProgress(
                            (int)totalBytes, (int)progressBytes, false)
                        .build();
                    // Posted under the foreground notification's id, so it replaces that
                    // notification.
                    notificationManager.notify(
                        R.id.audio_download_notification, notification);

                }
            } else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // CANCELLED sets the status. pendingDownloads removal and the count decrement
                // happen only when the download was counted.
                final String fromUri = intent.getStringExtra(
                    "com.example.player.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (!belongsToCurrentCacheMap) {
                        if (!currentCache.contains(fromUri)) {
                            // The fromUri object is in neither the current
                            // cache map nor the cache map for this intent.
                            // Do nothing.
                            return;
                        }
                    }

                    currentCache.setStatus(
                        fromUri, CacheItem.CacheItemStatus.CANCELLED);

                    boolean stopNotification =
                        (belongsToCurrentCacheMap
                            || AudioCacheService.this.isPending(fromUri));

                    if (stopNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the download count. When it reaches
                        // zero, the foreground notification will stop.
                        downloadCount -= 1;

                        if (downloadCount <= 0) {
                            // Stop the notification
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                }
            } else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                // ERROR sets the status, then broadcasts either the downloader's message with the
                // URI as FILE or, with no message, the generic error.
                final String fromUri = intent.getStringExtra(
                    "com.example.player.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (!belongsToCurrentCacheMap) {
                        if (!currentCache.contains(fromUri)) {
                            // The fromUri object is in neither the current
                            // cache map nor the cache map for this intent.
                            // Do nothing.
                            return;
                        }
                    }

                    currentCache.setStatus(
                        fromUri, CacheItem.CacheItemStatus.ERROR);

                    final String errorMessage = intent.getStringExtra(
                        "com.example.player.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent myIntent = new Intent();
                        myIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        myIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
                        myIntent.putExtra("com.example.player.extra.FILE", fromUri);

                        localBroadcastManager.sendBroadcast(myIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    boolean stopNotification =
                        (belongsToCurrentCacheMap
                            || AudioCacheService.this.isPending(fromUri));

                    if (stopNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the download count. When it reaches
                        // zero, the foreground notification will stop.
                        downloadCount -= 1;

                        if (downloadCount <= 0) {
                            // Stop the notification
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads that finished under a non-current map. KEY
     * is the source URI, matched against pendingDownloads to decide whether the result counts
     * toward downloadCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileKey = intent.getStringExtra("com.example.player.extra.KEY");

                if (fileKey != null && fileKey.length() > 0) {

                    final String filePath = intent.getStringExtra(
                        "com.example.player.extra.PATH");

                    if (intent.getBooleanExtra(
                        "com.example.player.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent
                            = intent.getParcelableExtra(
                            "com.example.player.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Do nothing
                            }
                        }
                    }

                    // A pending key is removed and counted down like a finished download. A key no
                    // longer pending, for example one already removed by the DOWNLOADED branch, is
                    // only announced.
                    if (isPending(fileKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fileKey, filePath);

                        // Decrement the download count. When it reaches
                        // zero, the foreground notification will stop.
                        downloadCount -= 1;

                        if (downloadCount <= 0) {
                            // Stop the notification
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    } else {
                        broadcastDownloaded(fileKey, filePath);
                    }
                }

            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Updater cancel and error only settle the counters for pending keys; neither
                // sends a broadcast.
                final String fileKey = intent.getStringExtra(
                    "com.example.player.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {

                    if (isPending(fileKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the download count. When it reaches
                        // zero, the foreground notification will stop.
                        downloadCount -= 1;

                        if (downloadCount <= 0) {
                            // Stop the notification
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fileKey = intent.getStringExtra(
                    "com.example.player.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {

                    if (isPending(fileKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the download count. When it reaches
                        // zero, the foreground notification will stop.
                        downloadCount -= 1;

                        if (downloadCount <= 0) {
                            // Stop the notification
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results matched to savingFilename. Each of the three outcomes clears
     * savingFilename and then starts the load waiting in pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(
                    "com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The confirmation time, not the request time, is what hasUnsavedChanges
                    // compares against lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();

                    Intent myIntent = new Intent();
                    myIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    myIntent.putExtra("com.example.player.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(myIntent);

                    savingFilename = "";

                    // loadFile clears pendingFilename itself when the names match; the assignment
                    // that follows covers a name loadFile skipped because it was already loading.
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        AudioCacheService.this.loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                    "com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        AudioCacheService.this.loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                    "com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        AudioCacheService.this.loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Creates the set lazily to match the null-when-empty rule on pendingDownloads.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Every AudioCache broadcast adds CATEGORY_DEFAULT, as the receivers' filters in onCreate do;
     * an intent must carry every category its filter lists.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The second argument goes out as TO_PATH. deleteListener passes its message in that place.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: the FILE extra is "" and there is no ERROR_MESSAGE, unlike
     * broadcastErrorMessage, which shares the same action.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(
        String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.player.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager and notification channel before any receiver is registered,
     * because the receivers use both.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        AudioCacheService.this.notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8 (API 26). The channel id must match the
        // "audio_cache" id used by getNotificationBuilder. Low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        final boolean isOreo = Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.O;
        if(isOreo) {
            // Create the notification channel
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    name, importance);
            channel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or shared EMPTY map with a fresh one, so the status listener is never
        // attached to AudioCacheMap.EMPTY.
        if (currentCache == null ||
            currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(
                AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered only when not yet created, so a second onCreate on the same
        // instance cannot register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.example.player.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.example.player.AudioCacheSaver.broadcast.SAVED");

            filter.addAction(
                "com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                "com.example.player.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                    saverReceiver, filter);
                // A fresh registration starts with no save in flight, so old results cannot match.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.example.player.AudioCacheLoader.broadcast.LOADED");

            filter.addAction(
                "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                "com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                "com.example.player.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.example.player.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction(
                "com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(
                "com.example.player.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                    updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late broadcast runs against state being torn down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                saverReceiver);
            saverReceiver = null;
            // Cleared with the receiver, since no saver result can be matched after this.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while currentCache is still set, because startSaving reads it.
        saveIfChanged();

        if (currentCache != null) {
            // The map stays in the static registry after this service is gone, so its listeners
            // are detached to stop it calling into the destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing here. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFilename when no FILENAME is given. DOWNLOAD and DELETE map
     * onto queueDownload and deleteCachedFile, whose results are not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals("com.example.player.AudioCache.action.START")) {

        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save happens only while lastChangeTime is past
            // lastSaveTime; without it the save always starts.
            if (intent.getBooleanExtra(
                "com.example.player.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }

        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // If neither the extra nor currentFilename gives a name, loadFile receives null or ""
            // and does nothing.
            loadFile(filename);

        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra(
                "com.example.player.extra.FROM_URI");
            final boolean doOverwrite = intent.getBooleanExtra(
                "com.example.player.extra.OVERWRITE", false);
            final boolean doAutoplay = intent.getBooleanExtra(
                "com.example.player.extra.AUTOPLAY", false);
            final PendingIntent playIntent = intent.getParcelableExtra(
                "com.example.player.extra.AUTOPLAY_INTENT");

            queueDownload(
                fromUri, doOverwrite,
                doAutoplay, playIntent);

        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra(
                "com.example.player.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // With START_NOT_STICKY the system does not recreate the
        // service after killing it unless new start requests are pending.
        return START_NOT_STICKY;
    }

    /**
     * Switch to the cache map stored under a filename.
     *
     * @param filename The cache filename to use as the current cache.
     */
    public final void switchFile(String filename) {
        // Equal names do nothing. With no current name, the target is selected with merging.
        // Otherwise the current map is stored and saved under its own name, then the target is
        // selected without merging. With no currentCache, the target is selected without merging.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    // The filename is already the current cache
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }

                // Save the current cache map
                putCache(currentFilename, currentCache);
                // Written before switching, so the old file's state is saved under its own name
                // and not mixed with the next file.
                saveCache(currentFilename);
            }
            selectCache(filename, false);
        }
    }

    /**
     * Requests a merge and delete audio cache map file.
     *
     * @param filename The filename of the audio cache map file.
     */
    public final void mergeAndDeleteFile(String filename) {
        // Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set.
        // AudioCacheLoaderReceiver merges it into the current map and deletes it. Files marked not
        // found and the current filename are skipped.
        if (filename.length() > 0) {
            boolean isNotFound = false;
            if (filename != null && filename.length() > 0) {
                final SharedPreferences sharedPreferences
                    = AudioCacheService.this.getSharedPreferences
                    ("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    String key = "notfound_" + String.valueOf(filename);
                    isNotFound = sharedPreferences.getBoolean(key, false);
                }
            }
            if(!isNotFound) {
                if(!filename.equals(currentFilename)) {
                    Intent intent = new Intent(
                        this, AudioCacheLoader.class);
                    intent.putExtra(
                        "com.example.player.extra.FILENAME", filename);
                    intent.putExtra(
                        "com.example.player.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Get the directory of the current cache.
     *
     * @return The current cache directory or an empty string if there isn't one.
     */
    public final String getCacheDirectory() {
        // Empty once onDestroy has cleared currentCache.
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Adds a file to the download queue.
     *
     * @param fromUri      The URI of the object to download.
     * @param doOverwrite  Specify whether the destination file should be overwritten.
     * @param doAutoplay   Specify whether the downloaded audio file
     *                     should be played back when downloaded.
     * @param playIntent   The pending intent to use for playing back the audio.
     */
    public final boolean queueDownload(
        String fromUri,
        boolean doOverwrite,
        boolean doAutoplay,
        PendingIntent playIntent) {

        // Returns true with no new request while the URI is pending. Without overwrite, an item
        // already downloaded whose file exists is set READY and announced as ALREADY_IN_CACHE.
        // Otherwise the network must be available. Returns false for a null or empty URI, no
        // current map, or no network.
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!doOverwrite) {
                if (currentCache.isDownloaded(fromUri)) {
                    final String filePath = currentCache.getFilePath(fromUri);
                    File destinationFile = new File(filePath);
                    if (destinationFile.exists()) {
                        currentCache.setStatus(
                            fromUri, CacheItem.CacheItemStatus.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                        return true;
                    }
                }
            }

            // When no network is reported, nothing is queued and the method falls through to
            // return false.
            if (NetworkUtils.isAvailable()) {
                // The notification is shown, and downloadCount raised, only for a download that
                // is sent to FileDownloader, whose completion broadcast lowers it again.
                final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                showForegroundNotification(notification);

                currentCache.setStatus(
                    fromUri, CacheItem.CacheItemStatus.QUEUED);

                // The result of mkdirs is not checked; it returns false when the directory already
                // exists.
                File directory = new File(currentCache.getDirectory());
                directory.mkdirs();
                // The generated name is stored on the item before TO_PATH is built from
                // getFilePath.
                final String fileName = currentCache.createFileName(fromUri);
                currentCache.setFileName(fromUri, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.player.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.player.extra.AUTOPLAY", doAutoplay);
                // The receiver compares this against currentFilename, so a download survives a
                // file switch and is still routed to the right map.
                intent.putExtra(
                    "com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.player.extra.TIMESTAMP",
                    System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra(
                        "com.example.player.extra.AUTOPLAY_INTENT", playIntent);
                }
                intent.putExtra(
                    "com.example.player.extra.OVERWRITE", false);
                // FileDownloader receives "text/html" as an unacceptable MIME type for this
                // request.
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                    "com.example.player.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Added after startService; the DOWNLOADING broadcast adds it again, which the set
                // ignores.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Get the cache item associated with a key or the empty cache item if there isn't one.
     *
     * @param key The key of the cache item to get.
     * @return The cache item associated with the key or the empty cache item.
     */
    public final CacheItem getItem(String key) {

        // Falls back to CacheItem.empty() after onDestroy clears the current map.
        if (currentCache != null) {
            return currentCache.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Looks only in the current map, not in other maps in the registry.
     */
    public final boolean isInCache(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    /**
     * Find out whether a cache item has been downloaded successfully or not.
     *
     * @param key The key to search for.
     * @return True if the cache item was downloaded successfully, otherwise false.
     */
    public final boolean isDownloaded(String key) {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        }
        return false;
    }

    /**
     * Delete the downloaded file of a cache item.
     *
     * @param key The key of the cache item whose file is deleted.
     */
    public final boolean deleteCachedFile(String key) {
        // Returns false for no current map, a null or empty key, no network, or an item not
        // downloaded; otherwise it returns true. An existing file is deleted asynchronously, and
        // the callback resets the item and reports. A missing file resets the item at once, with
        // no broadcast.
        if (currentCache != null && key != null && key.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (currentCache.isDownloaded(key)) {
                    final String filePath = currentCache.getFilePath(key);
                    if (filePath != null && filePath.length() > 0) {
                        final File file = new File(filePath);
                        if (file.exists()) {
                            // Captured now, so the callback updates this map even if currentCache
                            // changes before it runs.
                            final AudioCacheMap cacheMap = currentCache;
                            FileDeleteTask.DeleteCallback callback
                                = new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean result) {
                                    // The callback runs after the delete finishes and updates
                                    // the map the file belongs to, even after a switchFile or
                                    // onDestroy in between.
                                    if (result) {
                                        cacheMap.setFlag(key, false);
                                        cacheMap.setStatus(key,
                                            CacheItem.CacheItemStatus.READY);
                                        AudioCacheService.this.broadcastDeleted(key, filePath);
                                    } else {
                                        final String message = getString(
                                            R.string.unable_to_delete_file, filePath);
                                        AudioCacheService.this.broadcastErrorMessage(
                                            key, message);
                                    }
                                }
                            };
                            new FileDeleteTask(callback).execute(filePath);
                        } else {
                            // With the file already gone, flag and status are reset directly, and
                            // no DELETED broadcast is sent.
                            currentCache.setFlag(key, false);
                            currentCache.setStatus(key,
                                CacheItem.CacheItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the path of the item associated with a key.
     *
     * @param key The key of the cache item.
     * @return The cache item path or an empty string if there isn't one.
     */
    public final String getItemPath(String key) {
        // Empty once onDestroy has cleared currentCache.
        if (currentCache != null) {
            return currentCache.getItemPath(key);
        }
        return "";
    }

    /**
     * Get the path of the file associated with a key.
     *
     * @param key The key of the cache item.
     * @return The path of the file associated with the key or an empty string if there isn't one.
     */
    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    /**
     * Cancel a download.
     *
     * @param fromUri The URI to cancel download for.
     */
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a CANCEL request. The downloader's CANCELLED
        // broadcast then updates status and counters through FileDownloaderReceiver.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {

            CacheItem.CacheItemStatus status = currentCache.getStatus(fromUri);

            if (status == CacheItem.CacheItemStatus.QUEUED
                || status == CacheItem.CacheItemStatus.DOWNLOADING) {

                Intent intent = new Intent(
                    "com.example.player.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(
                    "com.example.player.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.player.extra.TIMESTAMP",
                    System.currentTimeMillis());
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Download a file.
     *
     * @param fromUri The URI to download.
     */
    public final boolean downloadFile(String fromUri) {
        // Same as queueDownload with no overwrite, no autoplay and no play intent.
        return queueDownload(
            fromUri, false /* doOverwrite */,
            false /* doAutoplay */, null /* playIntent */);
    }

    /**
     * Set or remove a flag value for a key.
     *
     * @param key      The key to set the value for.
     * @param hasFlags The flag value.
     */
    public final void setItemFlag(String key, boolean hasFlags) {
        // The setters act on the current map only and do nothing after onDestroy has cleared it.
        if (currentCache != null) {
            currentCache.setFlag(key, hasFlags);
        }
    }

    /**
     * Set the status for a key.
     *
     * @param key    The key to set the status for.
     * @param status The status.
     */
    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Set an integer value and the status for a key.
     *
     * @param key    The key to set the value for.
     * @param flags  The integer.
     * @param status The status.
     */
    public final void setItemValueWithStatus(
        String key, int flags, CacheItem.CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setValueWithStatus(key, flags, status);
        }
    }

    /**
     * Set an integer value for a key.
     *
     * @param key   The key to set the value for.
     * @param value The integer.
     */
    public final void setItemValue(String key, int value) {
        if (currentCache != null) {
            currentCache.setValue(key, value);
        }
    }

    /**
     * Finds out whether the specified key is part of any pending download.
     *
     * @param key The key to find.
     * @return True if the key is part of any pending download, otherwise false.
     */
    final boolean isPending(String key) {
        // A null key or a null set gives false.
        if (pendingDownloads != null && key != null) {
            return pendingDownloads.contains(key);
        }
        return false;
    }

    /**
     * Capacity value passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

}
