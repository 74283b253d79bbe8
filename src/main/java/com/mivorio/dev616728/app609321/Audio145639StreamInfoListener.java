package com.mivorio.dev616728.app609321;

final class Audio145639StreamInfoListener
	implements MetadataFetchTask.ItemListener
{

	final Audio145639 owner;
	final AudioItem item;

	Audio145639StreamInfoListener(Audio145639 audio145639, AudioItem audioitem)
	{
		owner = audio145639;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoReceived(ShoutcastInfo trackresult)
	{
		owner.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onTrackInfoError(String s, int i)
	{
		switch (i)
        {
        default:
        	break;

        case MetadataFetchTask.BAD_URL:
        case MetadataFetchTask.NO_STATUS_LINE:
        	owner.lastBadHtml = s;
        	break;
        }
	}
}
