package com.mivorio.dev616728.app609321;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

public class Audio145626 extends MivorioActivity implements PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextListener {
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();
    private AudioService audioService;
    private boolean audioBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    int trackInfoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoChanged;
    volatile String trackInfoError;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private final Handler handler = new Handler();
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio145626.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio145626.this.audioBound = true;
            Playlist servicePlaylist = Audio145626.this.audioService.getPlaylist();
            if (Audio145626.this.playlist != null && Audio145626.this.playlist.isSamePlaylist(servicePlaylist)) {
                Audio145626.this.playlist = servicePlaylist;
                Audio145626.this.setupPlaylistView();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio145626.this.audioBound = false;
        }
    };

    static void access$3100(Audio145626 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static void access$4900(Audio145626 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void access$5100(Audio145626 audio) {
        audio.trackInfoTask = null;
    }

    static void access$5300(Audio145626 audio) {
        audio.trackInfoItem = null;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                Audio145626.this.removeDialog(3);
                String lineSeparator = System.getProperty("line.separator");
                if (info != null && info != ShoutcastInfo.empty()) {
                    Audio145626.this.infoTitle = info.getSongTitle().length() > 0
                            ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                    Audio145626.this.infoComment = (info.serverStatus != 0
                            ? Audio145626.this.getString(R.string.metadata_status_online)
                            : Audio145626.this.getString(R.string.metadata_status_offline)) + lineSeparator
                            + Audio145626.this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator
                            + Audio145626.this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)) + lineSeparator
                            + Audio145626.this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)) + lineSeparator
                            + Audio145626.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                } else {
                    Audio145626.this.infoTitle = item.title;
                    Audio145626.this.infoComment = "";
                }
                Audio145626.this.infoArtist = "";
                Audio145626.this.infoAlbum = "";
                Audio145626.this.infoGenre = "";
                Audio145626.this.infoDescription = item.description;
                Audio145626.this.trackInfoScrollY = 0;
                Audio145626.this.trackInfoChanged = true;
                Audio145626.this.showDialog(2);
            }
        });
    }

    private boolean canFetchTrackInfo(String uri) {
        return uri != null && !uri.equals(this.trackInfoError);
    }

    private void showTrackInfoLine(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? 0 : 8;
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) this.trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.action.LOAD", null,
                this, Audio145626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", "Audio145626_playlist.json");
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio145626_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio145626/playlist_609321_616728_145626";
        expander.ownerClassName = this.getClass().getName();
        Audio145626_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio145626_track_files);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio145626_track_titles);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio145626_track_descriptions);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio145626_track_types);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", "Audio145626_playlist.json");
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
    }

    private void setupPlaylistView() {
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio145626));
        } else {
            ((PlaylistAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
        }
    }

    private void playTrackAt(int index) {
        if (this.playlist != null && this.playlist.getItem(index) != null && this.audioService != null) {
            this.playlist.setCurrentIndex(index);
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev616728.app609321.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public final void onPlaylistItemClick(int index) {
        if (index >= 0) {
            this.playTrackAt(index);
        }
    }

    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int index) {
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio145626_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio145626.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        this.trackInfoItem = this.playlist != null ? this.playlist.getItem(item.getItemId()) : null;
        this.showDialog(3);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio145626_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio145626_track_types,
                R.array.Audio145626_track_files);
        if (this.playlistExpandable) {
            this.loadPlaylist(86400000L);
        } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.playlistId = "Audio145626/playlist_609321_616728_145626";
            expander.loadFromResources(this, R.array.Audio145626_track_files, R.array.Audio145626_track_titles,
                    R.array.Audio145626_track_descriptions, R.array.Audio145626_track_types);
            expander.ownerClassName = this.getClass().getName();
            this.playlist = expander.build();
            this.setupPlaylistView();
        }
        this.setVolumeControlStream(3);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ((TextView) this.trackInfoView.findViewById(R.id.year_heading)).setText(R.string.metadata_genre);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio145626.this.trackInfoChanged = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio145626.this.trackInfoChanged = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio145626.this.trackInfoTask != null) {
                            Audio145626.this.trackInfoTask.cancel(true);
                            Audio145626.this.trackInfoTask = null;
                            Audio145626.this.trackInfoItem = null;
                            Audio145626.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.trackInfoChanged && this.trackInfoView != null) {
                ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(
                        this.infoTitle != null && this.infoTitle.length() > 0
                        ? this.infoTitle : this.getString(R.string.track_has_no_title));
                this.showTrackInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.infoArtist);
                this.showTrackInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, this.infoAlbum);
                this.showTrackInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, this.infoGenre);
                this.showTrackInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        this.infoComment);
                this.showTrackInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text,
                        this.infoDescription);
                this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.trackInfoScrollY);
            }
        } else if (id == 3) {
            AudioItem item = this.trackInfoItem;
            if (item == null) {
                this.handler.post(new Audio145626Closure19(this));
            } else if (item.trackType.isLiveStream()) {
                if (this.canFetchTrackInfo(item.uri)) {
                    MetadataFetchTask task = new MetadataFetchTask(new Audio145626Closure16(this, item));
                    this.trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else if (item.isAsset()) {
                String folder = this.playlist.assetFolder;
                try {
                    AssetFileDescriptor file = this.getAssets().openFd(
                            folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                    AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio145626Closure17(this, item));
                    this.trackInfoTask = task;
                    task.execute(new AssetFileDescriptor[]{file});
                } catch (IOException e) {
                    this.handler.post(new Audio145626Closure18(this, item));
                }
            } else {
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio145626Closure17(this, item));
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!this.audioBound) {
            Intent intent = new Intent("com.mivorio.dev616728.app609321.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev616728.app609321.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.registerReceiver(this.playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.audioBound) {
            this.unbindService(this.playerConnection);
            this.audioBound = false;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intent.getAction())) {
                Audio145626.this.expandPlaylist();
            } else if (Audio145626_PlaylistManager.getCurrentPlaylist() != null) {
                Audio145626.this.playlist = Audio145626_PlaylistManager.getCurrentPlaylist();
                Audio145626.this.setupPlaylistView();
            }
        }
    }
}
