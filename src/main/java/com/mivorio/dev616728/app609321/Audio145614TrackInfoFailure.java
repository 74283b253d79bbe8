/*
 * Runnable used when no tags can be read: it removes dialog 3, clears the task and item, and opens
 * dialog 2 showing only the item's play URL.
 */
package com.mivorio.dev616728.app609321;

final class Audio145614TrackInfoFailure implements Runnable {
    final Audio145614 activity;
    final AudioItem item;

    Audio145614TrackInfoFailure(Audio145614 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the wait dialog, dialog 2 the player.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.mCurrentTrackType = item.trackType;
        // Unlike the other screens, the title and description are blanked here rather than taken
        // from the item.
        activity.mCurrentTitle = "";
        activity.mCurrentDescription = "";
        activity.mCurrentDuration = "";
        activity.mCurrentStatus = "";
        // The URL comes from the item, so it is still shown even though reading failed.
        activity.mCurrentPlayURL = item.uri;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
