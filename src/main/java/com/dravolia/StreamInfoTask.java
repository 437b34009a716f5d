package com.dravolia;

/** SKELETON: filled by issue 5. */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        return null;
    }
}
