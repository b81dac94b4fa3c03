package com.jalrorex.eltohamy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP.
 */
public final class Downloader {

    public interface ProgressCallback {
        /** The number of bytes read between two progress reports. */
        int getBufferSize();

        /**
         * Reports the bytes written so far.
         *
         * @return True to stop the download.
         */
        boolean onProgress(long progressBytes);

        /** The length the server announced, or 0 when it announced none. */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Sends the accept header (when given) and refuses a response whose MIME type is in
     * unacceptableMimeTypes or whose status is not 2xx by throwing an IOException. A download
     * that fails or is stopped by the callback leaves no file behind.
     */
    public static void download(String fromUri, File to, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // For example, "Text/HTML; charset=UTF-8" becomes "text/html", so the unacceptable
                // set must hold lower-case names without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLengthLong returns -1 when the length is unknown, and this clamps that to
            // 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0L));

            boolean complete = false;
            InputStream in = connection.getInputStream();
            // The file is opened only after the status and type checks pass, so a rejected
            // response leaves an existing file at to untouched. From here on, any failure deletes
            // it.
            OutputStream out = new FileOutputStream(to);
            try {
                // getBufferSize must be positive. A zero-length read returns 0, so the loop would
                // never see the end of the stream.
                byte[] buffer = new byte[callback.getBufferSize()];
                long progressBytes = 0;
                boolean stopped = false;
                int count = 0;
                while (count >= 0 && !stopped) {
                    int filled = 0;
                    // Each buffer is filled completely before it is reported. With 4096 bytes and
                    // a body of 8192, reports come at 4096, 8192 and again at 8192, when the read
                    // at the end of the stream adds nothing.
                    while (filled < buffer.length
                            && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += count;
                    }
                    // The last, partly filled buffer is written before the loop sees count at -1.
                    out.write(buffer, 0, filled);
                    progressBytes += filled;
                    stopped = callback.onProgress(progressBytes);
                }
                // An exception thrown inside the loop skips this line, so complete stays false and
                // the file is deleted.
                complete = !stopped;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
