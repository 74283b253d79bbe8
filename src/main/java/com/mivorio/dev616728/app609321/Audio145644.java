/*
 * Concrete playlist screen wired to Audio145644's title, row layout and track resource arrays, and
 * to the static current playlist of Audio145644_PlaylistManager. The text shown in track-info
 * dialog 2 lives in plain fields. The listener and failure classes write them, and so does
 * setStreamInfo. fillTrackInfo reads them back when the base class prepares the dialog. Each
 * factory method returns a new object tied to this screen and the chosen item.
 */
package com.mivorio.dev616728.app609321;

public class Audio145644 extends AudioPlaylistActivity {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The last stream URL whose fetch failed with a bad URL or no status line. The base class
     * skips fetching that URL again. It is volatile so a write from the stream listener's error
     * callback is visible to getFailedTrackId.
     */
    volatile String lastBadHtml;

    public Audio145644() {
        // The screen name sets the playlist file Audio145644_playlist.json, the manager's action
        // prefix and the playlist id in the base class.
        super("Audio145644", Audio145644_PlaylistManager.class, R.string.Audio145644_activity_title,
                R.layout.audio_list_row_audio145644, R.array.Audio145644_track_files, R.array.Audio145644_track_titles,
                R.array.Audio145644_track_descriptions, R.array.Audio145644_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio145644_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio145644_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected MetadataFetchTask.ItemListener newStreamInfoListener(AudioItem item) {
        return new Audio145644StreamInfoListener(this, item);
    }

    @Override
    protected TrackMetadataListener newTrackInfoListener(AudioItem item) {
        return new Audio145644TrackInfoListener(this, item);
    }

    @Override
    protected Runnable newTrackInfoFailure(AudioItem item) {
        return new Audio145644TrackInfoFailure(this, item);
    }

    @Override
    protected Runnable newNoTrackFailure() {
        return new Audio145644NoTrackFailure(this);
    }

    @Override
    protected String getFailedTrackId() {
        return this.lastBadHtml;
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
        // Stream info has no tags, so artist, album and year are blanked; status carries the
        // Shoutcast status lines built by showTrackInfo.
        this.trackInfoTitle = title;
        this.trackInfoShoutcast = status;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    @Override
    protected void fillTrackInfo() {
        this.showTrackInfoLines(this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum,
                this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription);
    }
}
