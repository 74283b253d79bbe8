package com.mivorio.dev616728.app609321;

/**
 * Takes the tag result for one item, removes dialog 3, clears the task, fills the activity's track
 * info fields from the tags or with blanks, and opens dialog 2.
 */
final class Audio145641TrackInfoListener
    implements TrackMetadataListener
{

    final Audio145641 activity;
    final AudioItem item;

    Audio145641TrackInfoListener(Audio145641 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata trackInfo)
    {
    	  activity.removeDialog(3);
          activity.trackInfoTask = null;
          activity.trackInfoTitle = item.title;
          // A non-null result supplies artist, album and year. A null result, which
          // AssetTrackInfoTask returns when reading throws, blanks all three so that stale values
          // are not shown.
          if (trackInfo != null)
          {
        	  activity.trackInfoArtist = trackInfo.artist;
        	  activity.trackInfoAlbum = trackInfo.album;
        	  activity.trackInfoYear = trackInfo.year;
          } else
          {
        	  activity.trackInfoArtist = "";
        	  activity.trackInfoAlbum = "";
        	  activity.trackInfoYear = "";
          }

        	  // The Shoutcast line is always blank for file tags; the description always comes
        	  // from the item.
        	  activity.trackInfoShoutcast = "";
        	  activity.trackInfoDescription = item.description;
        	  activity.trackInfoScrollY = 0;
        	  activity.showingTrackInfo = true;
        	  // pendingTrackItem is cleared only after every field has been written, immediately
        	  // before showDialog(2).
        	  activity.pendingTrackItem = null;
        	  activity.showDialog(2);
    }
}
