/*
 * Runnable that removes dialog 3 from its owner and then shows a long toast saying track info
 * could not be read.
 */
package com.mivorio.dev616728.app609321;

import android.widget.Toast;

final class Audio145639NoTrackFailure
	implements Runnable
{

	final Audio145639 owner;

	Audio145639NoTrackFailure(Audio145639 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
