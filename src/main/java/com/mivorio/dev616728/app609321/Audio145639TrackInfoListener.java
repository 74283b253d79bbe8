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
		Audio145639.access$5100(owner);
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
		Audio145639.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio145639.access$5300(owner);
		owner.showDialog(2);
	}
}
