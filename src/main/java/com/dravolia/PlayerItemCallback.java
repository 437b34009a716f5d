package com.dravolia;

/**
 * Receives the stream info fetched for an audio item.
 */
final class PlayerItemCallback implements StreamInfoFetcher.Callback {
    final PlayerActivity activity;
    final AudioItem item;

    PlayerItemCallback(PlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    /**
     * Only codes -3 and -1 store the html in lastBadHtml. Both fall through to default, and every
     * other code is ignored.
     */
    @Override
    public final void onResponse(String html, int httpResponseCode) {
        switch (httpResponseCode) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
            default:
                break;
        }
    }
}
