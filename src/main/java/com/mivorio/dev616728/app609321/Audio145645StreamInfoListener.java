package com.mivorio.dev616728.app609321;

/**
 * Listener for one item's stream metadata fetch. A result goes to showTrackInfo. A bad URL or a
 * missing status line stores the URL in lastBadHtml, so the next request for that stream skips the
 * fetch.
 */
final class Audio145645StreamInfoListener implements MetadataFetchTask.ItemListener {
    final Audio145645 activity;
    final AudioItem item;

    Audio145645StreamInfoListener(Audio145645 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(ShoutcastInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onTrackInfoError(String url, int code) {
        switch (code) {
            case MetadataFetchTask.BAD_URL:
            case MetadataFetchTask.NO_STATUS_LINE:
                this.activity.lastBadHtml = url;
                break;
            // Other error codes leave lastBadHtml unchanged.
            default:
                break;
        }
    }
}
