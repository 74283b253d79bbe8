package com.mivorio.dev616728.app609321;

final class Audio145642TrackInfoListener implements TrackMetadataListener {
    /**
     * Constructor
     */
    Audio145642TrackInfoListener(Audio145642 audio, AudioItem item) {
        super();

        this.audio = audio;
        this.item = item;
    }

    final Audio145642 audio;
    final AudioItem item;

    // Clear previous content and show the track info dialog
    @Override
    final public void onMetadataReceived(TrackMetadata trackTagInfo) {
        // Close the working dialog
        audio.removeDialog(3);

        Audio145642.access$5100(audio);
        audio.trackInfoTitle = item.title;
        if (null != trackTagInfo) {
            audio.trackInfoArtist = trackTagInfo.artist;
            audio.trackInfoAlbum = trackTagInfo.album;
            audio.trackInfoYear = trackTagInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio145642.access$4900(audio);
        
        // Set flag to update UI
        audio.showingTrackInfo = true;
        
        Audio145642.access$5300(audio);

        // And schedule the dialog
        audio.showDialog(2);
    }
}
