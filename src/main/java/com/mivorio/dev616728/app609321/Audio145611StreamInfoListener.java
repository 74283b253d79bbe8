/*
 * Passes stream info for one AudioItem to the activity's showTrackInfo, and on failure may record
 * the failing URL in the activity's lastBad7Html.
 */
package com.mivorio.dev616728.app609321;

final class Audio145611StreamInfoListener implements MetadataFetchTask.ItemListener {
	Audio145611StreamInfoListener(Audio145611 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackInfoError(String url, int code) {
		// Only BAD_URL and NO_STATUS_LINE store the URL; any other code leaves lastBad7Html
		// unchanged.
		switch (code) {
		case MetadataFetchTask.BAD_URL:
		case MetadataFetchTask.NO_STATUS_LINE:
			activity.lastBad7Html = url;
			break;
		default:
			break;
		}
	}

	final Audio145611 activity;
	final AudioItem item;
}
