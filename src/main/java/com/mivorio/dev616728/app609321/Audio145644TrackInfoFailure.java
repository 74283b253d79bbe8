package com.mivorio.dev616728.app609321;

final class Audio145644TrackInfoFailure implements Runnable {
	final AudioItem item;
	final Audio145644 activity;
	
	Audio145644TrackInfoFailure(Audio145644 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	};

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio145644.access$5100(activity);
		Audio145644.access$5300(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio145644.access$4900(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
