package com.mivorio.dev616728.app609321;

final class Audio145644Closure16 implements TrackFetcher.ResultCallback {
	final AudioItem item;
	final Audio145644 activity;
	
	Audio145644Closure16(Audio145644 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
		Audio145644.access$3100(activity, item, trackInfo2);
	}

	@Override
	public final void onFetchStatus(String lastBadHtml, int trackFetcherState) {
		switch (trackFetcherState) {
			case -3:
			case -1:
				activity.lastBadHtml = lastBadHtml;
				break;
			default:
				break;
		}
	}
}
