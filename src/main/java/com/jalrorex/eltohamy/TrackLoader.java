package com.jalrorex.eltohamy;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Fetches the start of a track over HTTP on a worker thread: its first bytes and, when they begin
 * an ID3v2 tag, the whole tag (at most MAX_BYTES). The listener is called on that worker thread:
 * onTrackLoaded(result) after a good fetch; after a failure onStatus(message, -1) for a connection
 * failure or onStatus(message, -3) for an HTTP error status, then onTrackLoaded(null). Once stop()
 * is called the listener hears nothing more.
 */
final class TrackLoader implements Runnable {

    interface ItemListener {
        void onTrackLoaded(TrackData result);

        void onStatus(String message, int code);
    }

    /** The most bytes read from a track; a larger tag is read in part. */
    static final int MAX_BYTES = 256 * 1024;
    /**
     * Used for both connecting and reading, so a server that stalls ends the fetch with an
     * IOException instead of holding the worker thread.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String url;
    private final ItemListener listener;
    /**
     * Volatile because stop() runs on a different thread from run().
     */
    private volatile boolean stopped;
    /**
     * Published so that stop() can disconnect a connection that run() is still blocked on.
     */
    private volatile HttpURLConnection connection;

    TrackLoader(String url, ItemListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /** Starts the lookup on a new worker thread. */
    void start() {
        new Thread(this, "TrackLoader").start();
    }

    /** Stops the lookup: the connection is dropped and the listener is not called again. */
    void stop() {
        stopped = true;
        // Read once into a local so the null check and the disconnect act on the same connection.
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    @Override
    public void run() {
        TrackData result = null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Set before stopped is checked, so a concurrent stop() either finds this connection
            // to drop or is seen on the next line.
            connection = c;
            if (stopped) {
                return;
            }
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            // Asks for bytes 0 to MAX_BYTES - 1 only. A server may ignore the range and answer 200
            // with the whole file, and readStart still reads no more than MAX_BYTES.
            c.setRequestProperty("Range", "bytes=0-" + (MAX_BYTES - 1));
            int code = c.getResponseCode();
            // 206 is the answer to a honoured Range request.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                try (InputStream in = c.getInputStream()) {
                    result = new TrackData(readStart(in));
                }
            } else {
                status("HTTP " + code + " " + c.getResponseMessage() + ": " + url, -3);
            }
        } catch (IOException e) {
            status(e.toString(), -1);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        // A failed fetch also reaches this call, with a null result.
        if (!stopped) {
            listener.onTrackLoaded(result);
        }
    }

    private void status(String message, int code) {
        if (!stopped) {
            listener.onStatus(message, code);
        }
    }

    /** The first 10 bytes, and when they are an ID3v2 header, the tag they announce. */
    private static byte[] readStart(InputStream in) throws IOException {
        byte[] buf = new byte[10];
        int n = readFully(in, buf, 0);
        if (n == 10 && buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3') {
            // The tag size sits syncsafe in header bytes 6..9 and leaves out the 10-byte header. A
            // 1000-byte tag gives a 1010-byte buffer, capped at MAX_BYTES. The long sum cannot
            // overflow before the cap is applied.
            buf = Arrays.copyOf(buf, (int) Math.min(MAX_BYTES, 10L + TrackInfo.syncsafe(buf, 6)));
            n = readFully(in, buf, n);
        }
        // Trims to what was read, so a short stream gives a shorter array, possibly an empty one.
        return Arrays.copyOf(buf, n);
    }

    private static int readFully(InputStream in, byte[] buf, int off) throws IOException {
        int r;
        // Stops when the buffer is full or at end of stream. It returns the new fill offset, not
        // the count read by this call.
        while (off < buf.length && (r = in.read(buf, off, buf.length - off)) > 0) {
            off += r;
        }
        return off;
    }
}
