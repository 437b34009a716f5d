/*
 * Takes the stream URL as the first parameter, keeps only its host and port and asks for the
 * statistics page over plain http. The body is read in full, stripped of HTML tags and split into
 * seven comma-separated fields that fill a TrackInfo2. A non-200 answer or an unparseable body
 * gives the empty result, while any I/O failure gives null, and the connection is released on
 * every path.
 */
package com.dravolia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's statistics on the SHOUTcast v1 page http://host:port/7.html of its host.
 * Delivers them, TrackInfo2.empty() when the host answers without them, or null on a network error.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * Applies to connecting and to reading alike, so a silent host is given up after 10 seconds
     * for each.
     */
    private static final int TIMEOUT_MS = 10000;

    public StreamInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            URL page = new URL("http", stream.getHost(), port, "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 serves its statistics page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The host answered but gave no statistics, which is kept apart from a network
                // error's null.
                return TrackInfo2.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The page's text is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
    private static TrackInfo2 parse(String html) {
        // The limit of 7 keeps commas in the song title inside the last field. Example:
        // <body>12,1,40,100,30,128,A, B</body> gives 12 current listeners, status 1, bitrate 128
        // and the title "A, B".
        String[] parts = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return TrackInfo2.empty();
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            // One non-numeric count discards the whole result rather than returning a partly
            // filled one.
            return TrackInfo2.empty();
        }
        info.streamTitle = parts[6].trim();
        return info;
    }
}
