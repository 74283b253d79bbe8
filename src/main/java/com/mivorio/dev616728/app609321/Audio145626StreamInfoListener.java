/*
 * Passes stream info for one AudioItem to the activity's showTrackInfo. On failure it may store
 * the failing URL in failedTrackId, which the activity returns from getFailedTrackId.
 */
package com.mivorio.dev616728.app609321;

final class Audio145626StreamInfoListener implements MetadataFetchTask.ItemListener {
	
	final Audio145626 audio;
	final AudioItem item;
	
	Audio145626StreamInfoListener(Audio145626 _audio, AudioItem _item) {
		audio = _audio;
		item = _item;
	}
	
	@Override
	public final void onTrackInfoReceived(final ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onTrackInfoError(String url, int code) {
		// Only these two status codes keep the error message
		switch (code) {
		case MetadataFetchTask.BAD_URL:
		case MetadataFetchTask.NO_STATUS_LINE:
			audio.failedTrackId = url;
			break;
		// Any other code reaches this empty default and leaves failedTrackId unchanged.
		default:
		}
	}

}
