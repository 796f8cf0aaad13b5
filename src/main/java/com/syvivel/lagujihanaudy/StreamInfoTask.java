/*
 * Fetches a stream server's status page on a background thread and turns it into a ShoutcastInfo
 * for the main thread. doInBackground builds the page URL from the stream URL, reads at most a few
 * kilobytes and parses them. On failure it records the matching code in badResponseCode and
 * returns null. onPostExecute then reports that code before handing the listener an empty result,
 * so the listener always gets onResult.
 */
package com.syvivel.lagujihanaudy;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, scheme://host:port/7.html of the
 * stream URL. The page's text is one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (STREAMSTATUS 1 is online). The genre comes from the icy-genre header where the server sends
 * one. Executed with the stream URL.
 */
final class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    private static final int TIMEOUT_MILLIS = 15000;
    // The page is one short line; a server that answers with the stream itself is cut off here.
    private static final int MAX_PAGE_CHARS = 4096;

    private final TrackLookup.Listener listener;
    private String url;
    private int badResponseCode;

    StreamInfoTask(TrackLookup.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // url and badResponseCode are written here and read in onPostExecute; AsyncTask makes
        // these writes visible on the main thread.
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            // Keeps the scheme, host and port and swaps the path. A URL without a port gives -1,
            // which the URL constructor takes as the scheme's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Such servers send the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, such as 404, counts as HTTP_ERROR, and the body is never
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                badResponseCode = TrackLookup.HTTP_ERROR;
                return null;
            }
            ShoutcastInfo info = parse(readPage(connection), connection.getHeaderField("icy-genre"));
            if (info == null) {
                badResponseCode = TrackLookup.BAD_PAGE;
            }
            return info;
        } catch (IOException e) {
            // A malformed stream URL throws an IOException too, so it is also reported as
            // NETWORK_ERROR.
            badResponseCode = TrackLookup.NETWORK_ERROR;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onBadResponse(url, badResponseCode);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            // The size check runs before each read, so the page can end up to 1023 chars over the
            // limit: at 4095 chars, one more 1024-char read gives 5119.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /**
     * @return the status the page's text holds, or null when it holds no status line
     */
    private static ShoutcastInfo parse(String page, String genre) {
        // The song title may hold commas, so it stays one field.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Six fields are enough, so a page without a song title still parses. Example:
        // "12,1,40,100,30,128,Song, Title" splits into seven fields, the last being "Song, Title",
        // and status 1 means online.
        if (fields.length < 6) {
            return null;
        }
        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int status = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            // Fields are read in page order but passed in the constructor's order, with unique
            // listeners before peak listeners.
            return new ShoutcastInfo(status == 1, currentListeners, uniqueListeners, peakListeners,
                maxListeners, bitrate, genre);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
