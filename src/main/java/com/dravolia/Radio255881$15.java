package com.dravolia;

final class Radio255881$15 implements StreamInfoTask.ItemCallback
{

    @Override
    public final void onItemInfo(final TrackInfo2 trackInfo2)
    {
        Radio255881.showTrackInfo(outer, item, trackInfo2);
    }

    @Override
    public final void onItemError(String sHtml, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML on the activity. Every other code is
        // ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
                outer.badHtml = sHtml;
                break;
        }
    }

    final Radio255881 outer;
    final AudioItem item;

    Radio255881$15(Radio255881 radio, AudioItem audioItem)
    {
        super();
        outer = radio;
        item = audioItem;
    }
}
