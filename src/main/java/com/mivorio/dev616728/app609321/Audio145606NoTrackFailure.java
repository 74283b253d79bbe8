/*
 * Runnable that removes dialog 3 from its activity and then shows a long toast saying track info
 * could not be read.
 */
package com.mivorio.dev616728.app609321;

import android.widget.Toast;

final class Audio145606NoTrackFailure implements Runnable {
	Audio145606NoTrackFailure(Audio145606 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	final Audio145606 activity;
}
