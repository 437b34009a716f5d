package com.dravolia;

final class Radio255879$15 implements StreamInfoFetcher.ItemCallback {
	final Radio255879 outer;
	final AudioItem item;

	Radio255879$15(final Radio255879 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final com.dravolia.StreamInfo newUrl) {
		Radio255879.access$3100(outer, item, newUrl);
	}

	@Override
	public final void onError(final String html, final int status) {
		// Only statuses -3 and -1 keep the returned html. Any other error leaves lastBadHtml
		// unchanged.
		switch (status) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}
}
