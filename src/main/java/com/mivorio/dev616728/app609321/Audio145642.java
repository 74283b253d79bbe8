/*
 * Playlist screen for one set of tracks that uses the standard title, artist, album, year,
 * Shoutcast and description lines. The constructor passes AudioPlaylistActivity a tag, the manager
 * class and resources. The trackInfo fields are written by setStreamInfo and by the Audio145642
 * helper classes, and fillTrackInfo sends them to showTrackInfoLines. Because setTrackInfoHeadings
 * is not overridden here, the headings are left as the base class sets them.
 */
package com.mivorio.dev616728.app609321;

public class Audio145642 extends AudioPlaylistActivity {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Marked volatile so that a URL written on one thread is seen by a read on another;
     * getFailedTrackId returns this field.
     */
    volatile String lastTrackHtml;

    public Audio145642() {
        super("Audio145642", Audio145642_PlaylistManager.class, R.string.Audio145642_activity_title,
                R.layout.audio_list_row_audio145642, R.array.Audio145642_track_files, R.array.Audio145642_track_titles,
                R.array.Audio145642_track_descriptions, R.array.Audio145642_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Unlike the other screens, this manager is reached through getPlaylist and setPlaylist
        // rather than getCurrentPlaylist and setCurrentPlaylist.
        return Audio145642_PlaylistManager.getPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio145642_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    protected MetadataFetchTask.ItemListener newStreamInfoListener(AudioItem item) {
        return new Audio145642StreamInfoListener(this, item);
    }

    @Override
    protected TrackMetadataListener newTrackInfoListener(AudioItem item) {
        return new Audio145642TrackInfoListener(this, item);
    }

    @Override
    protected Runnable newTrackInfoFailure(AudioItem item) {
        return new Audio145642TrackInfoFailure(this, item);
    }

    @Override
    protected Runnable newNoTrackFailure() {
        return new Audio145642NoTrackFailure(this);
    }

    @Override
    protected String getFailedTrackId() {
        return this.lastTrackHtml;
    }

    @Override
    protected boolean isTrackInfoShown() {
        return this.showingTrackInfo;
    }

    @Override
    protected void setTrackInfoShown(boolean shown) {
        this.showingTrackInfo = shown;
    }

    @Override
    protected void setStreamInfo(AudioItem item, String title, String status) {
        this.trackInfoTitle = title;
        // The stream status goes into the Shoutcast line. Artist, album and year are blanked so
        // that tags from an earlier file track do not show beside stream data.
        this.trackInfoShoutcast = status;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    @Override
    protected void fillTrackInfo() {
        // The values are passed in this order: title, artist, album, year, Shoutcast, description.
        // The other screens put their own fields into these same places and change headings to
        // match.
        this.showTrackInfoLines(this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum,
                this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription);
    }
}
