package com.dravolia;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * the shoutcast field are blanked.
 */
final class Radio255881$17 implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio255881.clearTrackInfoViews(outer);
        Radio255881.resetTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio255881.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio255881 outer;
    final AudioItem item;

    Radio255881$17(Radio255881 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }
}
