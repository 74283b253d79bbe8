/*
 * Handles the tags read for one item. Title and description come from the item; artist, album and
 * year come from the metadata. All of them go into the track-info fields of the Audio145642
 * object, and dialog 2 is then opened in place of dialog 3.
 */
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

        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year, instead of
        // being treated as a failure.
        if (null != trackTagInfo) {
            audio.trackInfoArtist = trackTagInfo.artist;
            audio.trackInfoAlbum = trackTagInfo.album;
            audio.trackInfoYear = trackTagInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path reads tags, not a stream, so there is no Shoutcast status text.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        
        // Set flag to update UI
        audio.showingTrackInfo = true;
        
        // trackInfoItem is cleared only after the fields have been copied from the item held in
        // this listener.
        audio.trackInfoItem = null;

        // And schedule the dialog
        audio.showDialog(2);
    }
}
