/*
 * Runnable used when a track's tags can't be read. It removes dialog 3, drops the pending task and
 * item, and fills the track-info fields from the item's title and description alone. It then opens
 * dialog 2.
 */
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

        audio.trackInfoTask = null;
        audio.trackInfoItem = null;

        audio.trackInfoTitle = item.title;
        // Blanked so that tag values from a track shown earlier don't appear for this one.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so dialog 2 opens scrolled to the top.
        audio.trackInfoScrollY = 0;

        // Set flag to update UI
        audio.showingTrackInfo = true;
        
        // And schedule the dialog
        audio.showDialog(2);
    }
}
