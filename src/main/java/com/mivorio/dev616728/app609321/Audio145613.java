/*
 * Playlist screen for one set of tracks. The constructor passes AudioPlaylistActivity a tag, the
 * playlist manager class and this screen's resources, and the overrides plug in this screen's
 * listeners, fields and headings. Stream info (setStreamInfo) and file tags (the helper listener
 * and failure classes) both write the info fields, and fillTrackInfo reads them for
 * showTrackInfoLines. Those helpers write the fields directly, so the fields are package-private.
 */
package com.mivorio.dev616728.app609321;

import android.view.View;
import android.widget.TextView;

public class Audio145613 extends AudioPlaylistActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoLoaded;
    /**
     * Marked volatile so that a URL written on one thread is seen by a read on another;
     * Audio145613StreamInfoListener writes it, and getFailedTrackId returns it.
     */
    volatile String failedTrackId;

    public Audio145613() {
        super("Audio145613", Audio145613_PlaylistManager.class, R.string.Audio145613_activity_title,
                R.layout.audio_list_row_audio145613, R.array.Audio145613_track_files, R.array.Audio145613_track_titles,
                R.array.Audio145613_track_descriptions, R.array.Audio145613_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist is not held by the activity; it is read from, and written back to,
        // Audio145613_PlaylistManager through static calls.
        return Audio145613_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio145613_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected MetadataFetchTask.ItemListener newStreamInfoListener(AudioItem item) {
        return new Audio145613StreamInfoListener(this, item);
    }

    @Override
    protected TrackMetadataListener newTrackInfoListener(AudioItem item) {
        return new Audio145613TrackInfoListener(this, item);
    }

    @Override
    protected Runnable newTrackInfoFailure(AudioItem item) {
        return new Audio145613TrackInfoFailure(this, item);
    }

    @Override
    protected Runnable newNoTrackFailure() {
        return new Audio145613NoTrackFailure(this);
    }

    @Override
    protected String getFailedTrackId() {
        return this.failedTrackId;
    }

    @Override
    protected boolean isTrackInfoShown() {
        return this.trackInfoLoaded;
    }

    @Override
    protected void setTrackInfoShown(boolean shown) {
        this.trackInfoLoaded = shown;
    }

    @Override
    protected void setStreamInfo(AudioItem item, String title, String status) {
        // The stream status goes into infoComment. Artist, album and genre are blanked so that
        // tags from an earlier file track do not appear beside stream data.
        this.infoTitle = title;
        this.infoComment = status;
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoGenre = "";
        this.infoDescription = item.description;
    }

    @Override
    protected void fillTrackInfo() {
        // Argument order matters: the fourth value is infoGenre, in the place where Audio145642
        // passes a year, which is why the heading is changed below.
        this.showTrackInfoLines(this.infoTitle, this.infoArtist, this.infoAlbum,
                this.infoGenre, this.infoComment, this.infoDescription);
    }

    /**
     * Only the year heading is relabelled, as genre; the other headings are left as they are.
     */
    @Override
    protected void setTrackInfoHeadings(View trackInfoView) {
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.metadata_genre);
    }
}
