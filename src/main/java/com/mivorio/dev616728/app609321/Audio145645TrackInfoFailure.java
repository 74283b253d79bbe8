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
        Audio145645.access$5100(this.activity);
        Audio145645.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio145645.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
