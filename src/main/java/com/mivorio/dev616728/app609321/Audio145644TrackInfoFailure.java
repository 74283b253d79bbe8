/*
 * Runnable for a failed tag read. It removes dialog 3, clears the pending task and item, and keeps
 * only the item's title and description. It then opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev616728.app609321;

final class Audio145644TrackInfoFailure implements Runnable {
	final AudioItem item;
	final Audio145644 activity;
	
	Audio145644TrackInfoFailure(Audio145644 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
