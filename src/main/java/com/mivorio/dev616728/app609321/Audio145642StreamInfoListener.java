/*
 * Receives the result of a stream metadata fetch for one item. On success, the item and its stream
 * info go to showTrackInfo on the Audio145642 object. A bad-URL or no-status-line error is stored
 * there as lastTrackHtml.
 */
package com.mivorio.dev616728.app609321;

final class Audio145642StreamInfoListener implements MetadataFetchTask.ItemListener {
    /**
     * Constructor
     */
    Audio145642StreamInfoListener(Audio145642 audio, AudioItem item) {
        super();

        this.audio = audio;
        this.item = item;
    }

    final Audio145642 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfoReceived(final ShoutcastInfo trackInfo) {
        // Show
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackInfoError(String url,
                              int code) {
        // Only these two codes are recorded; any other error code leaves lastTrackHtml as it was.
        switch (code) {
        case MetadataFetchTask.BAD_URL:
        case MetadataFetchTask.NO_STATUS_LINE:
            audio.lastTrackHtml = url;
            break;

        default:
            break;
        }
    }
}
