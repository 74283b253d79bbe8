package com.mivorio.dev616728.app609321;

final class Audio145645TrackInfoListener implements TrackMetadataListener {
    final Audio145645 activity;
    final AudioItem item;

    Audio145645TrackInfoListener(Audio145645 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata trackInfo) {
        this.activity.removeDialog(3);
        Audio145645.access$5100(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio145645.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        Audio145645.access$5300(this.activity);
        this.activity.showDialog(2);
    }
}
