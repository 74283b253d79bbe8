/*
 * Takes the tag result for one item, removes dialog 3, clears the task, fills the info fields, and
 * opens dialog 2.
 */
package com.mivorio.dev616728.app609321;

final class Audio145626TrackInfoListener implements TrackMetadataListener {
	
	final Audio145626 audio;
	final AudioItem item;
	
	Audio145626TrackInfoListener(Audio145626 _audio, AudioItem _item) {
		audio = _audio;
		item = _item;
	}
	
	@Override
	public final void onMetadataReceived(final TrackMetadata trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		
		audio.infoTitle = item.title;
		// A null result, returned when reading fails, blanks artist, album and genre rather than
		// keeping the last track's values.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		
		audio.trackInfoChanged = true;
		// trackInfoItem is cleared only after all fields are set, just before showDialog(2).
		audio.trackInfoItem = null;
		
		audio.showDialog(2);
	}

}
