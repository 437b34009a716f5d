package com.dravolia;

/** SKELETON: filled by issue 5. */
public class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo2 doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
