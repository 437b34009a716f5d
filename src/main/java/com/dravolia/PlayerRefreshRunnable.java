package com.dravolia;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class PlayerRefreshRunnable implements Runnable {
    final PlayerActivity activity;
    final AudioItem item;

    PlayerRefreshRunnable(PlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Every field except title and description is blanked before updateTrackInfo, so nothing from
     * an earlier track stays in the dialog.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.showTrackInfoButton();
        activity.dismissOptionsMenu();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
