/*
 * Playlist screen for one set of tracks that shows a track's duration and play URL instead of
 * artist and album tags. The constructor passes AudioPlaylistActivity its tag, manager class and
 * resources. The mCurrent fields are written by setStreamInfo and by the helper listener and
 * failure classes, then read by fillTrackInfo for showTrackInfoLines. setTrackInfoHeadings
 * relabels two headings to match the order of those values.
 */
package com.mivorio.dev616728.app609321;

import android.view.View;
import android.widget.TextView;

public class Audio145614 extends AudioPlaylistActivity {
    AudioItem.TrackType mCurrentTrackType;
    String mCurrentTitle;
    String mCurrentDescription;
    String mCurrentDuration;
    String mCurrentStatus;
    String mCurrentPlayURL;
    boolean trackInfoShown;
    /**
     * Marked volatile so that a URL written on one thread is seen by a read on another;
     * Audio145614StreamInfoListener writes it, and getFailedTrackId returns it.
     */
    volatile String failedTrackId;

    public Audio145614() {
        super("Audio145614", Audio145614_PlaylistManager.class, R.string.Audio145614_activity_title,
                R.layout.audio_list_row_audio145614, R.array.Audio145614_track_files, R.array.Audio145614_track_titles,
                R.array.Audio145614_track_descriptions, R.array.Audio145614_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist lives with Audio145614_PlaylistManager and is reached through static calls
        // in both directions.
        return Audio145614_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio145614_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected MetadataFetchTask.ItemListener newStreamInfoListener(AudioItem item) {
        return new Audio145614StreamInfoListener(this, item);
    }

    @Override
    protected TrackMetadataListener newTrackInfoListener(AudioItem item) {
        return new Audio145614TrackInfoListener(this, item);
    }

    @Override
    protected Runnable newTrackInfoFailure(AudioItem item) {
        return new Audio145614TrackInfoFailure(this, item);
    }

    @Override
    protected Runnable newNoTrackFailure() {
        return new Audio145614NoTrackFailure(this);
    }

    @Override
    protected String getFailedTrackId() {
        return this.failedTrackId;
    }

    @Override
    protected boolean isTrackInfoShown() {
        return this.trackInfoShown;
    }

    @Override
    protected void setTrackInfoShown(boolean shown) {
        this.trackInfoShown = shown;
    }

    @Override
    protected void setStreamInfo(AudioItem item, String title, String status) {
        // The stream title and status come from the arguments. Duration has no stream value, so it
        // is blank. Description and play URL come from the item itself.
        this.mCurrentTitle = title;
        this.mCurrentStatus = status;
        this.mCurrentTrackType = item.trackType;
        this.mCurrentDescription = item.description;
        this.mCurrentDuration = "";
        this.mCurrentPlayURL = item.uri;
    }

    @Override
    protected void fillTrackInfo() {
        // The second and third values are duration and URL, where Audio145642 passes artist and
        // album. The fourth value is null, so no genre or year is given.
        this.showTrackInfoLines(this.mCurrentTitle, this.mCurrentDuration, this.mCurrentPlayURL,
                null, this.mCurrentStatus, this.mCurrentDescription);
    }

    /**
     * The artist heading becomes duration and the album heading becomes URL, matching the values
     * fillTrackInfo passes in those places.
     */
    @Override
    protected void setTrackInfoHeadings(View trackInfoView) {
        ((TextView) trackInfoView.findViewById(R.id.artist_heading)).setText(R.string.metadata_duration);
        ((TextView) trackInfoView.findViewById(R.id.album_heading)).setText(R.string.metadata_url);
    }
}
