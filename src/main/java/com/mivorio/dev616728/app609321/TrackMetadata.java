/*
 * Fills every tag field when the object is built, from a retriever whose data source is already
 * set, and turns the duration tag into display text.
 */
package com.mivorio.dev616728.app609321;

import android.media.MediaMetadataRetriever;

// A track's tags; each is null where the track has none.
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    public final String title;
    public final String duration;

    /**
     * Package-private; RemoteTrackInfoTask builds it right after setDataSource succeeds.
     */
    TrackMetadata(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String msecs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The duration tag is milliseconds as text, e.g. 90000 becomes 1:30; parseLong throws
        // NumberFormatException on non-numeric text, which RemoteTrackInfoTask's catch turns into
        // a null result.
        duration = msecs != null ? TimeFormatter.format(Long.parseLong(msecs)) : null;
    }
}
