/*
 * Runs queued file downloads on the IntentService worker thread and reports each one through local
 * broadcasts: DOWNLOADING before the transfer, PROGRESS during it, then DOWNLOADED, CANCELLED or
 * ERROR. onHandleIntent reads the request extras and calls downloadFile, which holds a Wi-Fi lock
 * while Downloader.download writes the target file and reports to a DownloadProgressListener.
 * Cancel requests arrive through onStartCommand on the main thread and set the volatile cancelled
 * flags that the worker and the listener read. Each broadcast carries the request intent's extras
 * back to receivers.
 */
package com.jalrorex.eltohamy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.example.player.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.example.player.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.example.player.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.example.player.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.example.player.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.example.player.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.example.player.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.player.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.example.player.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.example.player.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.example.player.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.example.player.extra.TIMESTAMP";
    public static final String EXTRA_TOTAL_BYTES = "com.example.player.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = "com.example.player.extra.TO_PATH";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.player.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String TAG = "FileDownloader";
    /**
     * Replaced for each download; onStartCommand and onDestroy set its cancelled flag from the
     * main thread, hence volatile.
     */
    volatile DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, so it stays set for the rest of this service instance; onHandleIntent
     * checks it after downloadFile returns to choose the CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    /**
     * Start time of the current request, or 0 when the request carried none; onStartCommand
     * compares cancel timestamps against it.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super(TAG);
    }

    /**
     * Returns the target file, or null when either argument is null or the transfer threw
     * IOException, in which case ERROR was already broadcast. With overwrite false and an existing
     * target, the file is returned untouched and nothing is broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent broadcastIntent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            WifiManager.WifiLock wifiLock;
            File to = new File(toPath);
            // A directory target gets a name guessed from the URI, e.g. a URI ending in /song.mp3
            // is saved as song.mp3 inside it.
            if (to.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                to = new File(to, filename);
            }

            if (overwrite || !to.exists()) {
                wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference-counted, so the single release in finally frees the lock
                        // however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A failed acquire is only logged; the download proceeds without the
                            // lock.
                            e.printStackTrace();
                        }
                    }

                    String path = to.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (broadcastIntent != null) {
                        intent.putExtras(broadcastIntent.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);

                    // Kept in the field so that a cancel arriving on the main thread can flag this
                    // exact listener.
                    progressListener = new DownloadProgressListener(fromUri,
                            new Intent(broadcastIntent));
                    Downloader
                            .download(fromUri, to, acceptHeader, unacceptableMimeTypes,
                                    progressListener);
                    result = to;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), broadcastIntent);
                } finally {
                    // Runs on every exit from the try block, including success, IOException and
                    // unchecked exceptions, so the lock is not left held.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                result = to;
            }
        }

        return result;
    }

    /**
     * Sent from both threads: by onStartCommand when a cancel is accepted and by onHandleIntent
     * when the download returns cancelled, so one cancelled request can produce two CANCELLED
     * broadcasts.
     */
    private void broadcastCancelled(String fromUri, Intent broadcastIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastIntent != null) {
            intent.putExtras(broadcastIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String msg, Intent broadcastIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastIntent != null) {
            intent.putExtras(broadcastIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the listener before super.onDestroy, so a transfer still running on the worker
        // sees the cancellation.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Cancel requests were acted on in onStartCommand; queued, they only keep the start ids.
        if (ACTION_CANCEL.equals(workIntent.getAction())) {
            return;
        }
        // Stored in fields rather than locals because onStartCommand reads them to decide whether
        // a cancel targets this request.
        fromUri = workIntent.getStringExtra(EXTRA_FROM_URI);
        timestamp = workIntent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = workIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = workIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                workIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = workIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, workIntent);
            // Cancellation is checked before the result, so a request cancelled mid-transfer
            // reports CANCELLED even if a file came back; otherwise a null result means
            // downloadFile already sent ERROR.
            if (cancelled) {
                broadcastCancelled(fromUri, workIntent);
            } else {
                if (result != null) {
                    String path = result.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (workIntent != null) {
                        intent.putExtras(workIntent.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);
                }

            }
        } else {
            // A missing URI or path is reported as ERROR, and fromUri may be null in that
            // broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), workIntent);
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel request older than the running download does not apply to it
                boolean ts;
                // If either timestamp is 0, no ordering is known and the cancel applies. For
                // example, with a running timestamp of 200, a cancel at 150 gives false and a
                // cancel at 250 gives true.
                if (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp) {
                    ts = true;
                } else {
                    ts = false;
                }

                // The cancel is ignored when it names an empty URI, names a different URI from the
                // current one, or is stale. A cancel with no URI at all stops whatever is running.
                if (uri != null && (uri.length() <= 0 || !uri.equals(fromUri) || !ts)) {
                    return super.onStartCommand(intent, flags, startId);
                }

                cancelled = true;
                if (progressListener != null) {
                    progressListener.cancelled = true;
                }

                broadcastCancelled(fromUri, intent);
                // Cancel intents are still handed to super below and queued, where onHandleIntent
                // skips them.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download callback that broadcasts each progress report with the caller's extras and
     * answers every report with the cancelled flag.
     */
    final class DownloadProgressListener implements Downloader.ProgressCallback {
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent i) {
            this.fromUri = fromUri;
            intent = i;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 0x200000 bytes (2,097,152). A total of
            // 100,000,000 gives 5,000,000; a total of 10,000,000 gives 500,000, so the floor wins,
            // as it also does before setTotalBytes is called.
            return Math.max((int) (0.05D * totalBytes), 0x200000);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            boolean result;
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
                // Re-read after sending, so a cancel set during the broadcast is reported at once.
                result = cancelled;
            } else {
                result = cancelled;
            }

            return result;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
