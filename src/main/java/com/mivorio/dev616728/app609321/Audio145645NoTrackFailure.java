/*
 * Runnable that removes progress dialog 3 and shows a long toast telling the user that the track
 * info could not be fetched.
 */
package com.mivorio.dev616728.app609321;

import android.widget.Toast;

final class Audio145645NoTrackFailure implements Runnable {
    final Audio145645 activity;

    Audio145645NoTrackFailure(Audio145645 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
