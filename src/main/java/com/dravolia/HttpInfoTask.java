/*
 * Reads the tags of a remote audio file on TrackInfoTask's background thread. doInBackground
 * points a MediaMetadataRetriever at the URL, readTags turns its four tags into a TrackInfo2, and
 * release frees the retriever on every path. readTags and release are static and work with any
 * retriever.
 */
package com.dravolia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags (title, artist, album, year): empty() when it has none, null when it cannot be read. */
public class HttpInfoTask extends TrackInfoTask<String> {

    public HttpInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes a header map is the one that accepts a network URL; the map
            // here is empty.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or read throws an unchecked exception, which reaches
            // the callback as null.
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The retriever's tags as a TrackInfo2, or TrackInfo2.empty() when it has none. */
    static TrackInfo2 readTags(MediaMetadataRetriever retriever) {
        TrackInfo2 info = new TrackInfo2();
        info.streamTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // tag never returns null, so the concatenation is empty only when all four tags are; a
        // title of "Live" alone keeps the filled object.
        if ((info.streamTitle + info.artist + info.album + info.year).length() == 0) {
            return TrackInfo2.empty();
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures of release are swallowed, so the finally in doInBackground never replaces
            // the value already returned.
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become "", so callers need no null checks.
        return value != null ? value : "";
    }
}
