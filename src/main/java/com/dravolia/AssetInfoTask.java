/*
 * Reads the tags of one asset passed as an AssetFileDescriptor. The descriptor's file, offset and
 * length point MediaMetadataRetriever at just that asset's bytes, and HttpInfoTask.readTags turns
 * the retriever into a TrackInfo2.
 */
package com.dravolia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's tags (title, artist, album, year): empty() when it has none, null when it cannot be read. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo2 doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return HttpInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released and the caller's
            // descriptor closed in every case.
            HttpInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
