package com.mivorio.dev616728.app609321;

final class Audio145642TrackInfoFailure implements Runnable {
    /**
     * Constructor
     */
    Audio145642TrackInfoFailure(Audio145642 audio, AudioItem item) {
        super();

        this.audio = audio;
        this.item = item;
    }

    final Audio145642 audio;
    final AudioItem item;

    @Override
    final public void run() {
        // Close the working dialog
        audio.removeDialog(3);

        Audio145642.access$5100(audio);
        Audio145642.access$5300(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio145642.access$4900(audio);

        // Set flag to update UI
        audio.showingTrackInfo = true;
        
        // And schedule the dialog
        audio.showDialog(2);
    }
}
