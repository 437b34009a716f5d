package com.dravolia;

final class Radio255884$17 implements Runnable {
    final Radio255884 owner;
    final AudioItem item;

    Radio255884$17(Radio255884 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no lookup result: only title and description come from the item, and every
        // other field is cleared.
        owner.removeDialog(3);

        owner.clearMessages();
        owner.hideProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.stopRocket();
        owner.showingTrackInfo = true;
        owner.showDialog(2);

    }
}
