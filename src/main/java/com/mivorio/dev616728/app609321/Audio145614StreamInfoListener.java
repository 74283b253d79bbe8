/*
 * Passes stream info for one AudioItem to the activity's showTrackInfo. On failure it may store
 * the failing URL in the activity's failedTrackId, which getFailedTrackId returns.
 */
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
    public final void onTrackInfoError(String url, int code) {
        // Only BAD_URL and NO_STATUS_LINE store the URL; any other code leaves failedTrackId
        // unchanged.
        switch (code) {
            case MetadataFetchTask.BAD_URL:
            case MetadataFetchTask.NO_STATUS_LINE: {
                activity.failedTrackId = url;
                break;
            }
            default:
                break;
        }
    }
}
