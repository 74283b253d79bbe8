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
        Audio145614.access$5100(activity);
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
        Audio145614.access$4900(activity);
        activity.showDialog = true;
        Audio145614.access$5300(activity);
        activity.showDialog(2);
    }
}
