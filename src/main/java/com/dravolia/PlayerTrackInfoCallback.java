package com.dravolia;

/**
 * Shows the track info dialog once the track info of an item is known.
 */
final class PlayerTrackInfoCallback implements TrackInfoCallback {
    final PlayerActivity activity;
    final AudioItem item;

    PlayerTrackInfoCallback(PlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fields are filled before updateTrackInfo reads them. A null trackInfo blanks artist, album
     * and year so an earlier track's values are not shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.showTrackInfoButton();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.dismissOptionsMenu();
        activity.showDialog(2);
    }
}
