/*
 * Takes the tag result for one item, removes dialog 3, copies the tags or blanks into the
 * activity's track info fields, and opens dialog 2.
 */
package com.mivorio.dev616728.app609321;

final class Audio145606TrackInfoListener implements TrackMetadataListener {
	Audio145606TrackInfoListener(Audio145606 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result, which AssetTrackInfoTask returns when the retriever throws, blanks
		// artist, album and year rather than keeping the previous track's values.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// The pending item is cleared only after every field is set, immediately before
		// showDialog(2).
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}

	final Audio145606 activity;
	final AudioItem item;
}
