/*
 * Playlist screen for one set of tracks whose info view shows genre in place of year. The
 * constructor passes AudioPlaylistActivity a tag, the manager class and resources. The info fields
 * are written by setStreamInfo and by the Audio145626 helper listener and failure classes, which
 * reach them directly, and fillTrackInfo sends them to showTrackInfoLines. trackInfoChanged backs
 * isTrackInfoShown and setTrackInfoShown.
 */
package com.mivorio.dev616728.app609321;

import android.view.View;
import android.widget.TextView;

public class Audio145626 extends AudioPlaylistActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoChanged;
    /**
     * Marked volatile so that a URL written on one thread is seen by a read on another;
     * Audio145626StreamInfoListener writes it, and getFailedTrackId returns it.
     */
    volatile String failedTrackId;

    public Audio145626() {
        super("Audio145626", Audio145626_PlaylistManager.class, R.string.Audio145626_activity_title,
                R.layout.audio_list_row_audio145626, R.array.Audio145626_track_files, R.array.Audio145626_track_titles,
                R.array.Audio145626_track_descriptions, R.array.Audio145626_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist is held by Audio145626_PlaylistManager through static calls, not by the
        // activity.
        return Audio145626_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio145626_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected MetadataFetchTask.ItemListener newStreamInfoListener(AudioItem item) {
        return new Audio145626StreamInfoListener(this, item);
    }

    @Override
    protected TrackMetadataListener newTrackInfoListener(AudioItem item) {
        return new Audio145626TrackInfoListener(this, item);
    }

    @Override
    protected Runnable newTrackInfoFailure(AudioItem item) {
        return new Audio145626TrackInfoFailure(this, item);
    }

    @Override
    protected Runnable newNoTrackFailure() {
        return new Audio145626NoTrackFailure(this);
    }

    @Override
    protected String getFailedTrackId() {
        return this.failedTrackId;
    }

    @Override
    protected boolean isTrackInfoShown() {
        return this.trackInfoChanged;
    }

    @Override
    protected void setTrackInfoShown(boolean shown) {
        this.trackInfoChanged = shown;
    }

    @Override
    protected void setStreamInfo(AudioItem item, String title, String status) {
        this.infoTitle = title;
        // The stream status is stored as the comment. Artist, album and genre are blanked so that
        // tags from an earlier file track do not show beside stream data.
        this.infoComment = status;
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoGenre = "";
        this.infoDescription = item.description;
    }

    @Override
    protected void fillTrackInfo() {
        // The fourth value is infoGenre, in the place where Audio145642 passes a year, so the year
        // heading is relabelled below.
        this.showTrackInfoLines(this.infoTitle, this.infoArtist, this.infoAlbum,
                this.infoGenre, this.infoComment, this.infoDescription);
    }

    /**
     * Only the year heading changes, to genre; the other headings are left as they are.
     */
    @Override
    protected void setTrackInfoHeadings(View trackInfoView) {
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.metadata_genre);
    }
}
