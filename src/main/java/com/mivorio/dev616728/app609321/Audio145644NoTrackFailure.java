/*
 * Runnable that removes progress dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev616728.app609321;

import android.widget.Toast;

final class Audio145644NoTrackFailure implements Runnable {
	final Audio145644 activity;
	
	Audio145644NoTrackFailure(Audio145644 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
