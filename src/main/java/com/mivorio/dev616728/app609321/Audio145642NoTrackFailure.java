/*
 * Runnable that removes dialog 3 from the given Audio145642 object and then shows a long toast
 * saying that track info could not be fetched.
 */
package com.mivorio.dev616728.app609321;

import android.widget.Toast;

final class Audio145642NoTrackFailure implements Runnable {
    /**
     * Constructor
     */
    Audio145642NoTrackFailure(Audio145642 audio) {
        super();

        this.audio = audio;
    }

    final Audio145642 audio;

    @Override
    final public void run() {
        // Close the working dialog
        audio.removeDialog(3);

        // Toast -- no results
        Toast.makeText(audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
