package com.dravolia;

final class Radio255882ItemCallback implements StreamInfoTask.ItemCallback {
    final Radio255882 radio;
    final AudioItem track;

    Radio255882ItemCallback(Radio255882 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(this.track, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL; other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadUrl = url;
        }
    }
}
