package com.mivorio.dev616728.app609321;

/**
 * Runnable used when no tags can be read. It removes dialog 3, clears trackInfoTask and
 * pendingTrackItem, and opens dialog 2 showing only the item's title and description.
 */
final class Audio145641TrackInfoFailure
    implements Runnable
{
    final Audio145641 activity;
    final AudioItem item;

    Audio145641TrackInfoFailure(Audio145641 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	  activity.removeDialog(3);
          activity.trackInfoTask = null;
          activity.pendingTrackItem = null;
          activity.trackInfoTitle = item.title;
        	  // Artist, album, year and Shoutcast are set to "" so that a previous track's values
        	  // do not carry over into the dialog.
        	  activity.trackInfoArtist = "";
        	  activity.trackInfoAlbum = "";
        	  activity.trackInfoYear = "";
        	  activity.trackInfoShoutcast = "";
        	  activity.trackInfoDescription = item.description;
        	  activity.trackInfoScrollY = 0;
        	  activity.showingTrackInfo = true;
              activity.showDialog(2);
    }
}
