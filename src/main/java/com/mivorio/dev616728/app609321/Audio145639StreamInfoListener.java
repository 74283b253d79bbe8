/*
 * Passes stream info for one AudioItem to the owner's showTrackInfo. On failure it may store the
 * failing URL in the owner's lastBadHtml.
 */
package com.mivorio.dev616728.app609321;

final class Audio145639StreamInfoListener
	implements MetadataFetchTask.ItemListener
{

	final Audio145639 owner;
	final AudioItem item;

	Audio145639StreamInfoListener(Audio145639 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackInfoError(String url, int code)
	{
		// The default label comes first, but case order has no effect here: BAD_URL and
		// NO_STATUS_LINE store the URL, and any other code does nothing.
		switch (code)
        {
        default:
        	break;

        case MetadataFetchTask.BAD_URL:
        case MetadataFetchTask.NO_STATUS_LINE:
        	owner.lastBadHtml = url;
        	break;
        }
	}
}
