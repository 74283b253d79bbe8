package com.mivorio.dev616728.app609321;

final class Audio145639TrackInfoListener
	implements TrackMetadataListener
{

	final AudioItem item;
	final Audio145639 owner;

	Audio145639TrackInfoListener(Audio145639 audio145639, AudioItem audioitem)
	{
		owner = audio145639;
		item = audioitem;
	}

	@Override
	public final void onMetadataReceived(TrackMetadata trackinfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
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
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
