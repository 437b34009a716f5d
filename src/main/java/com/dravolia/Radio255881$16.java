package com.dravolia;

final class Radio255881$16 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Set up the track info screen.
        outer.removeDialog(3);
        Radio255881.clearTrackInfoViews(outer);
        outer.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The shoutcast field is always blanked here, whatever trackInfo holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio255881.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Radio255881.resetTrackInfoState(outer);
        outer.showDialog(2);
    }

    final Radio255881 outer;
    final AudioItem item;

    Radio255881$16(Radio255881 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }
}
