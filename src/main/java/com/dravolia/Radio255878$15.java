package com.dravolia;

final class Radio255878$15 implements StreamInfoTask.ItemCallback {

	Radio255878$15(Radio255878 this$0, AudioItem item) {
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int error) {
		// Only errors -3 and -1 keep the returned html. Any other code leaves lastBadHtml
		// unchanged.
		if (error != -3 && error != -1) {
			return;
		}
		outer.lastBadHtml = html;
	}

	final Radio255878 outer;
	final AudioItem item;
}
