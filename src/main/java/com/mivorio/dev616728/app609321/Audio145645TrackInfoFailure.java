/*
 * Runnable used when reading a track's tags fails. It removes dialog 3 and forgets the pending
 * task and item. Only the item's title and description are shown, with no tags or status. Dialog 2
 * then opens scrolled to the top.
 */
package com.mivorio.dev616728.app609321;

final class Audio145645TrackInfoFailure implements Runnable {
    final Audio145645 activity;
    final AudioItem item;

    Audio145645TrackInfoFailure(Audio145645 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        // The title and description come from the item captured in the constructor, not from
        // trackInfoItem, which was cleared above.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
