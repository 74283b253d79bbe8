/*
 * Runnable that removes dialog 3 from its activity and then shows a long toast saying that track
 * info for the track could not be read.
 */
package com.mivorio.dev616728.app609321;

import android.widget.Toast;

final class Audio145641NoTrackFailure
    implements Runnable
{

    final Audio145641 activity;

    Audio145641NoTrackFailure(Audio145641 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
