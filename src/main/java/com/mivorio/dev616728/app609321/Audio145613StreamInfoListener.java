/*
 * Passes stream info for one AudioItem to the owner's showTrackInfo. On failure it records the
 * failing id in the owner's failedTrackId, which the owner returns from getFailedTrackId.
 */
package com.mivorio.dev616728.app609321;

final class Audio145613StreamInfoListener implements MetadataFetchTask.ItemListener {
    private final Audio145613 owner;
    private final AudioItem item;

    Audio145613StreamInfoListener(Audio145613 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onTrackInfoError(String id, int error) {
        // Only BAD_URL and NO_STATUS_LINE store the id; any other code leaves failedTrackId as it
        // was.
        switch (error) {
            case MetadataFetchTask.BAD_URL:
            case MetadataFetchTask.NO_STATUS_LINE:
        	owner.failedTrackId = id;
        	break;
        default:
        	break;
        }
    }
}
