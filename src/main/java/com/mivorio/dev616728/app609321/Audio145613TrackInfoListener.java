/*
 * Takes the tag result for one item, removes dialog 3, clears the task, fills the owner's info
 * fields, and opens dialog 2.
 */
package com.mivorio.dev616728.app609321;

final class Audio145613TrackInfoListener implements TrackMetadataListener {
    private final Audio145613 owner;
    private final AudioItem item;

	Audio145613TrackInfoListener(Audio145613 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata result) {
	owner.removeDialog(3);
	owner.trackInfoTask = null;
	owner.infoTitle = item.title;
	// A non-null result gives artist, album and genre. A null result, returned when reading fails,
	// blanks all three so the last track's values do not remain.
	if (result != null) {
	    owner.infoArtist = result.artist;
	    owner.infoAlbum = result.album;
	    owner.infoGenre = result.genre;
	}
	else {
	    owner.infoArtist = "";
	    owner.infoAlbum = "";
	    owner.infoGenre = "";
	}
	owner.infoComment = "";
	owner.infoDescription = item.description;
	owner.trackInfoScrollY = 0;
        owner.trackInfoLoaded = true;
	// trackInfoItem is cleared only after every field is set, immediately before showDialog(2).
	owner.trackInfoItem = null;
	owner.showDialog(2);
    }
}
