package com.dravolia;

final class Radio255884$15 implements StreamInfoTask.ItemCallback {
    final Radio255884 owner;
    final AudioItem item;

    Radio255884$15(Radio255884 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -1 and -3 keep the returned HTML in lastBadHtml. Other codes are
        // ignored, and no dialog or progress state changes here.
        switch (code) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
            default:
        }
    }
}
