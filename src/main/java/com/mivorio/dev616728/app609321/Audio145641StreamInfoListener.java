/*
 * Passes stream info for one AudioItem to the activity's showTrackInfo. On failure it may store
 * the failing URL in the activity's lastTrackHtml.
 */
package com.mivorio.dev616728.app609321;

final class Audio145641StreamInfoListener implements MetadataFetchTask.ItemListener
{
    final Audio145641 activity;
    final AudioItem item;

    Audio145641StreamInfoListener(Audio145641 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(ShoutcastInfo trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackInfoError(String url, int code)
    {
        // With no default label, any code other than BAD_URL and NO_STATUS_LINE skips the switch
        // and leaves lastTrackHtml unchanged.
        switch (code) {
            case MetadataFetchTask.BAD_URL:
            case MetadataFetchTask.NO_STATUS_LINE:
                activity.lastTrackHtml = url;
                break;
        }
    }
}
