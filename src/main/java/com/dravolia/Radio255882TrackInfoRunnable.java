package com.dravolia;

final class Radio255882TrackInfoRunnable implements Runnable {
    final Radio255882 radio;
    final AudioItem track;

    Radio255882TrackInfoRunnable(Radio255882 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    /**
     * Uses only the track's own title and description. The other fields are cleared so values from
     * an earlier track do not show.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.removeBuzzingDialog();
        radio.cancelMediaTask();
        radio.trackInfoTitle = this.track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.track.description;
        radio.logTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
