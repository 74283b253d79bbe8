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
		Audio145626.access$5100(audio);
		Audio145626.access$5300(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		
		Audio145626.access$4900(audio);
		
		audio.trackInfoChanged = true;
		
		audio.showDialog(2);
	}

}
