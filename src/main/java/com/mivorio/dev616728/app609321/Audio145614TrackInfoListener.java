/*
 * Takes the tag result for one item, removes dialog 3, clears the task, fills the mCurrent fields
 * used by fillTrackInfo, and opens dialog 2.
 */
package com.mivorio.dev616728.app609321;

final class Audio145614TrackInfoListener implements TrackMetadataListener {
    final Audio145614 activity;
    final AudioItem item;

    Audio145614TrackInfoListener(Audio145614 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metadata) {
        // Dialog 3 is the wait dialog, dialog 2 the player.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.mCurrentTrackType = item.trackType;
        // With metadata present, the title comes from the tags, not from item.title, and the
        // duration is taken from the tags.
        if (metadata != null) {
            activity.mCurrentTitle = metadata.title;
            activity.mCurrentDescription = item.description;
            activity.mCurrentDuration = metadata.duration;
        } else {
            // A null result, returned when the retriever throws, blanks title, description and
            // duration. The description is blanked too, unlike the screens that always keep the
            // item's description.
            activity.mCurrentTitle = "";
            activity.mCurrentDescription = "";
            activity.mCurrentDuration = "";
        }
        activity.mCurrentStatus = "";
        // The play URL is always set from the item, whether or not tags were read.
        activity.mCurrentPlayURL = item.uri;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShown = true;
        // trackInfoItem is cleared only after every field is written, just before showDialog(2).
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
