/*
 * Runnable used when no tags can be read: it removes dialog 3, clears the task and item, and opens
 * dialog 2 with only the item's title and description.
 */
package com.mivorio.dev616728.app609321;

final class Audio145613TrackInfoFailure implements Runnable {
    private final Audio145613 owner;
    private final AudioItem item;

	Audio145613TrackInfoFailure(Audio145613 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
	owner.removeDialog(3);
	owner.trackInfoTask = null;
	owner.trackInfoItem = null;
	owner.infoTitle = item.title;
	// Artist, album, genre and comment are blanked; fillTrackInfo shows these fields.
	owner.infoArtist = "";
	owner.infoAlbum = "";
	owner.infoGenre = "";
	owner.infoComment = "";
	owner.infoDescription = item.description;
	owner.trackInfoScrollY = 0;
        owner.trackInfoLoaded = true;
	owner.showDialog(2);
    }
}
