package com.mivorio.dev616728.app609321;

final class Audio145639TrackInfoFailure
	implements Runnable
{

	final AudioItem item;
	final Audio145639 owner;

	Audio145639TrackInfoFailure(Audio145639 audio145639, AudioItem audioitem)
	{
		owner = audio145639;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio145639.access$5100(owner);
		Audio145639.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio145639.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
