/*
 * Takes the tag result for one item, removes dialog 3, clears the task, fills the owner's track
 * info fields, and opens dialog 2.
 */
package com.mivorio.dev616728.app609321;

final class Audio145639TrackInfoListener
	implements TrackMetadataListener
{

	final AudioItem item;
	final Audio145639 owner;

	Audio145639TrackInfoListener(Audio145639 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result, returned when the retriever fails, blanks artist, album and year rather
		// than keeping the previous track's values.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// pendingTrackInfoItem is cleared only after every field is written, immediately before
		// showDialog(2).
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
