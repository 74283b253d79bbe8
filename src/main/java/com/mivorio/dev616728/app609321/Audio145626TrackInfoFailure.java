/*
 * Runnable used when no tags can be read: it removes dialog 3, clears the task and item, and opens
 * dialog 2 with only the item's title and description.
 */
package com.mivorio.dev616728.app609321;

final class Audio145626TrackInfoFailure implements Runnable {
	
	final Audio145626 audio;
	final AudioItem item;
	
	Audio145626TrackInfoFailure(Audio145626 _audio, AudioItem _item) {
		audio = _audio;
		item = _item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.infoTitle = item.title;
		// The tag fields and the comment are blanked so that a previous track's values are not
		// shown.
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		
		audio.trackInfoChanged = true;
		
		audio.showDialog(2);
	}

}
