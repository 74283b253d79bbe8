/*
 * Runnable used when no tags can be read: it removes dialog 3, clears trackInfoTask and
 * pendingTrackInfoItem, and opens dialog 2 with only the item's title and description.
 */
package com.mivorio.dev616728.app609321;

final class Audio145639TrackInfoFailure
	implements Runnable
{

	final AudioItem item;
	final Audio145639 owner;

	Audio145639TrackInfoFailure(Audio145639 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast are blanked so that no earlier values remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
