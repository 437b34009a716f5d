package com.dravolia;

final class Radio255884$16 implements TrackInfoCallback {
    final Radio255884 owner;
    final AudioItem item;

    Radio255884$16(Radio255884 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the activity must build dialog 3 again
        // on its next use.
        owner.removeDialog(3);

        owner.clearMessages();
        owner.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so dialog 2 never shows values from a
        // previous track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.stopRocket();
        // Set before showDialog(2) so the activity knows the track-info dialog is up.
        owner.showingTrackInfo = true;
        owner.hideProgress();
        owner.showDialog(2);
    }
}
