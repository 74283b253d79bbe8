/*
 * Handles the tags read for one item. It removes dialog 3, copies the title and description from
 * the item and artist, album and year from the metadata, and opens dialog 2 at scroll position 0.
 */
package com.mivorio.dev616728.app609321;

final class Audio145644TrackInfoListener implements TrackMetadataListener {
	final AudioItem item;
	final Audio145644 activity;

	Audio145644TrackInfoListener(Audio145644 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onMetadataReceived(TrackMetadata trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result is shown as empty artist, album and year instead of as a failure.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Cleared last, after the item held by this listener has been used.
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
