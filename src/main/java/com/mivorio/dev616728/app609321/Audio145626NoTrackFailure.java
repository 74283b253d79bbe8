/*
 * Runnable that removes dialog 3 from its activity and then shows a long toast saying track info
 * could not be read.
 */
package com.mivorio.dev616728.app609321;

import android.widget.Toast;

final class Audio145626NoTrackFailure implements Runnable {
	
	final Audio145626 audio;
	
	Audio145626NoTrackFailure(Audio145626 _audio) {
		audio = _audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
