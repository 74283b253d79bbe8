/*
 * Passes one item's stream metadata to showTrackInfo. On a bad-URL or no-status-line error it
 * stores the URL in lastBadHtml, so later requests skip that fetch.
 */
package com.mivorio.dev616728.app609321;

final class Audio145644StreamInfoListener implements MetadataFetchTask.ItemListener {
	final AudioItem item;
	final Audio145644 activity;
	
	Audio145644StreamInfoListener(Audio145644 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackInfoError(String url, int code) {
		switch (code) {
			case MetadataFetchTask.BAD_URL:
			case MetadataFetchTask.NO_STATUS_LINE:
				activity.lastBadHtml = url;
				break;
			// Other error codes are not recorded.
			default:
				break;
		}
	}
}
