package com.mivorio.dev616728.app609321;

final class Audio145614TrackInfoListener implements TrackMetadataListener {
    final Audio145614 activity;
    final AudioItem item;

    Audio145614TrackInfoListener(Audio145614 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata track_info) {
        // Dialog 3 is the wait dialog, dialog 2 the player.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.mCurrentTrackType = item.trackType;
        if (track_info != null) {
            activity.mCurrentTitle = track_info.title;
            activity.mCurrentDescription = item.description;
            activity.mCurrentDuration = track_info.duration;
        } else {
            activity.mCurrentTitle = "";
            activity.mCurrentDescription = "";
            activity.mCurrentDuration = "";
        }
        activity.mCurrentRemoteId = "";
        activity.mCurrentPlayURL = item.uri;
        activity.trackInfoScrollY = 0;
        activity.showDialog = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
