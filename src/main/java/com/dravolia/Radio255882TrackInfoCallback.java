package com.dravolia;

final class Radio255882TrackInfoCallback implements TrackInfoCallback {
    final Radio255882 radio;
    final AudioItem track;

    Radio255882TrackInfoCallback(Radio255882 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.removeBuzzingDialog();
        radio.trackInfoTitle = this.track.title;
        // A null info still shows dialog 2 with the title and description, and leaves artist,
        // album and year empty.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.track.description;
        radio.logTrackInfo();
        radio.showingTrackInfo = true;
        radio.cancelMediaTask();
        radio.showDialog(2);
    }
}
