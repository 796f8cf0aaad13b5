/*
 * Streams an HTTP response body into a file in 8 KB chunks, after checking the status and the
 * Content-Type and before any byte is written. An optional ProgressListener is asked for its
 * threshold and told the total size. It is then called each time the written count crosses the
 * threshold and once at the end, and a true answer stops the copy. The connection and both streams
 * are released in finally blocks, and any incomplete copy removes the target file.
 */
package com.syvivel.lagujihanaudy;

import java.io.BufferedInputStream;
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
 * Downloads a URL into a file with an HTTP GET.
 */
public class DownloadHelper {
    private static final int TIMEOUT_MILLISECS = 30000;

    interface ProgressListener {
        /**
         * The number of bytes between two onProgress calls.
         */
        int getUpdateThreshold();

        /**
         * The length the server announced, or 0 when it announced none.
         */
        void setTotalBytes(long total);

        /**
         * Called with the bytes written so far, each threshold and at the end. Returning true
         * stops the download.
         */
        boolean onProgress(long bytes);
    }

    private DownloadHelper() {
    }

    /**
     * Sends acceptHeader, when given, as the Accept header. An HTTP error status or a response
     * whose MIME type (without parameters) is in unacceptableMimeTypes throws an IOException and
     * leaves the file untouched. A download that fails while writing or that the listener stops
     * deletes the partial file; a stop returns normally. listener may be null.
     */
    static void download(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        // The outer try makes sure disconnect runs on every path, including the status and MIME
        // checks that throw.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            // Integer division keeps only the 2xx class: 200 and 206 give 2, 304 gives 3 and is
            // rejected, and -1 (no valid response) gives 0.
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + uri);
            }

            String mimeType = mimeTypeOf(connection.getContentType());
            // A missing or empty Content-Type yields an empty type, which skips this check, so
            // such responses are always accepted.
            if (mimeType.length() > 0 && unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable != null && mimeType.equalsIgnoreCase(unacceptable.trim())) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
                    }
                }
            }

            if (listener != null) {
                // getContentLength is -1 when the length is unknown, and max turns that into 0.
                listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            }

            boolean complete = false;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new BufferedInputStream(connection.getInputStream());
                // Any failure from here on, or from opening the input stream just above, leaves
                // complete false, so the finally deletes to even if a file existed there before.
                out = new FileOutputStream(to);

                byte[] buffer = new byte[8192];
                long bytes = 0;
                // With no listener, Long.MAX_VALUE means the threshold is never reached.
                long nextUpdate = listener != null ? listener.getUpdateThreshold() : Long.MAX_VALUE;
                boolean stopped = false;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;

                    if (listener != null && bytes >= nextUpdate) {
                        if (listener.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                        // The next threshold counts from the bytes actually written. With a
                        // threshold of 20000 and 8192-byte reads, reports fall at 24576 (next due
                        // at 44576), then at 49152.
                        nextUpdate = bytes + listener.getUpdateThreshold();
                    }
                }

                if (!stopped && listener != null) {
                    // A copy that ran to the end always gets a final report, and a true answer
                    // here still counts as a stop, so the fully written file is deleted.
                    stopped = listener.onProgress(bytes);
                }

                out.close();
                // Closing inside the try lets a failed close count as a failed download. Nulling
                // out keeps the finally from closing it a second time.
                out = null;

                complete = !stopped;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        // Already failing; the file is deleted below
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        // Nothing more to read
                    }
                }
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The type and subtype of a Content-Type value, lower case; "" for none.
     */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return "";
        }

        // Parameters after the first semicolon are dropped, so "Audio/MPEG; charset=x" becomes
        // "audio/mpeg".
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }
}
