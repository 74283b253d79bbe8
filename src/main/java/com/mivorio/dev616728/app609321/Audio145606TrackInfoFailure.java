/*
 * Runnable used when no tags can be read: it removes dialog 3, clears the pending task and item,
 * and opens dialog 2 showing only the item's title and description.
 */
package com.mivorio.dev616728.app609321;

final class Audio145606TrackInfoFailure implements Runnable {
	Audio145606TrackInfoFailure(Audio145606 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast are set to blank so that values from an earlier track
		// are not shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio145606 activity;
	final AudioItem item;
}
