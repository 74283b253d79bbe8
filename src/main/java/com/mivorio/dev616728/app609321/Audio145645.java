/*
 * Concrete playlist screen for Audio145645. It gives the base class its title, row layout, track
 * arrays and the static playlist of Audio145645_PlaylistManager. Fields hold the text of
 * track-info dialog 2. The Audio145645 listener and failure runnables write them, as does
 * setStreamInfo; fillTrackInfo reads them when the dialog is prepared. The factory methods build
 * one such helper per request, bound to this screen and the item.
 */
package com.mivorio.dev616728.app609321;

public class Audio145645 extends AudioPlaylistActivity {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Stream URL of the last fetch that failed with BAD_URL or NO_STATUS_LINE, returned by
     * getFailedTrackId so the base class doesn't retry it. It is volatile so the listener's write
     * is seen by later reads.
     */
    volatile String lastBadHtml;

    public Audio145645() {
        // The name Audio145645 also fixes the playlist file Audio145645_playlist.json and the
        // playlist id Audio145645/playlist_609321_616728_145645 in the base class.
        super("Audio145645", Audio145645_PlaylistManager.class, R.string.Audio145645_activity_title,
                R.layout.audio_list_row_audio145645, R.array.Audio145645_track_files, R.array.Audio145645_track_titles,
                R.array.Audio145645_track_descriptions, R.array.Audio145645_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio145645_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio145645_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected MetadataFetchTask.ItemListener newStreamInfoListener(AudioItem item) {
        return new Audio145645StreamInfoListener(this, item);
    }

    @Override
    protected TrackMetadataListener newTrackInfoListener(AudioItem item) {
        return new Audio145645TrackInfoListener(this, item);
    }

    @Override
    protected Runnable newTrackInfoFailure(AudioItem item) {
        return new Audio145645TrackInfoFailure(this, item);
    }

    @Override
    protected Runnable newNoTrackFailure() {
        return new Audio145645NoTrackFailure(this);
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
        // Used for streams: title may include the current song and status holds the server lines,
        // while tag fields stay empty.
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
