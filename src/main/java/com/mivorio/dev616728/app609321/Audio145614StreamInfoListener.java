package com.mivorio.dev616728.app609321;

final class Audio145614StreamInfoListener implements MetadataFetchTask.ItemListener {
    final Audio145614 activity;
    final AudioItem item;

    Audio145614StreamInfoListener(Audio145614 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(ShoutcastInfo result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onTrackInfoError(String message, int result_type_id) {
        switch (result_type_id) {
            case MetadataFetchTask.BAD_URL:
            case MetadataFetchTask.NO_STATUS_LINE: {
                activity.mError = message;
                break;
            }
            default:
                break;
        }
    }
}
