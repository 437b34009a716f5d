package com.dravolia;

/** SKELETON: filled by issue 5. */
public class HttpInfoTask extends TrackInfoTask<String> {

    public HttpInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        return null;
    }
}
