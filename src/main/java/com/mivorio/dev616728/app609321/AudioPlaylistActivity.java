/*
 * Base screen that shows one playlist in a RecyclerView, plays tracks through a bound AudioService
 * and shows a track-info dialog. Subclasses supply resource ids, the playlist manager class with
 * its static playlist, and the objects that fill the dialog. An expandable playlist is loaded by
 * starting the manager service and handling its broadcasts; if loading fails, the playlist is
 * expanded from resources and saved. Choosing Track info opens progress dialog 3, whose
 * preparation starts a stream, asset or remote metadata task. The task's listener stores the text
 * and opens dialog 2, which fillTrackInfo fills.
 */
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

public abstract class AudioPlaylistActivity extends MivorioActivity implements PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextListener {
    private static final String PACKAGE = "com.mivorio.dev616728.app609321.";
    /**
     * Prefix for the extra keys sent to the manager service, the same for every screen.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * Static, so one navigator is shared by all screens.
     */
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();
    private final String screenName;
    /**
     * Built from the screen name and prefixed to the manager's actions and broadcasts. Each screen
     * therefore only hears its own manager.
     */
    private final String managerPrefix;
    private final Class<?> managerClass;
    private final int titleId;
    private final int rowLayoutId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int typesId;
    private AudioService audioService;
    /**
     * Set once the service connection is made, and cleared on disconnect or in onStop.
     */
    private boolean audioBound;
    /**
     * Set from bindService until onStop, so onStart doesn't bind again while a connection is still
     * pending.
     */
    private boolean bindRequested;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;
    /**
     * The list's playlist; keepServicePlaylist replaces it with the service's own instance when
     * both are the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * Scroll offset for dialog 2; every path that fills the dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item chosen for the info dialog, set before showDialog(3) and read when dialog 3 is
     * prepared. The fill paths set it to null.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so cancelling dialog 3 or destroying the screen can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created with the activity on the main thread, so posted runnables run on the main looper.
     */
    private final Handler handler = new Handler();
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose reference holds an AudioService, or these
            // casts throw.
            AudioPlaylistActivity.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            AudioPlaylistActivity.this.audioBound = true;
            // Once bound, the screen adopts the service's playlist if it is the same one.
            AudioPlaylistActivity.this.keepServicePlaylist();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService stays set here; only onDestroy clears it.
            AudioPlaylistActivity.this.audioBound = false;
        }
    };

    // The screen's name gives its playlist manager's actions, its playlist file and its playlist id.
    protected AudioPlaylistActivity(String screenName, Class<?> managerClass, int titleId, int rowLayoutId,
            int filesId, int titlesId, int descriptionsId, int typesId) {
        this.screenName = screenName;
        // Example: for Audio145645 this is
        // com.mivorio.dev616728.app609321.Audio145645.PlaylistManager., to which action.LOAD or
        // broadcast.PLAYLIST_LOADED is appended.
        this.managerPrefix = PACKAGE + screenName + ".PlaylistManager.";
        this.managerClass = managerClass;
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
    }

    protected abstract Playlist getManagerPlaylist();

    protected abstract void setManagerPlaylist(Playlist playlist);

    protected abstract MetadataFetchTask.ItemListener newStreamInfoListener(AudioItem item);

    protected abstract TrackMetadataListener newTrackInfoListener(AudioItem item);

    protected abstract Runnable newTrackInfoFailure(AudioItem item);

    protected abstract Runnable newNoTrackFailure();

    /**
     * URI of a stream whose fetch failed before, or null; canFetchTrackInfo refuses that URI.
     */
    protected abstract String getFailedTrackId();

    protected abstract boolean isTrackInfoShown();

    protected abstract void setTrackInfoShown(boolean shown);

    /**
     * Called from showTrackInfo's posted runnable with the title and status text built from stream
     * info.
     */
    protected abstract void setStreamInfo(AudioItem item, String title, String status);

    // Fills dialog 2 through showTrackInfoLines.
    protected abstract void fillTrackInfo();

    /**
     * Hook called each time dialog 2 is created, with its fresh view; it does nothing here.
     */
    protected void setTrackInfoHeadings(View trackInfoView) {
    }

    /**
     * Clears the pending task and item at once. The dialog work is posted to the handler, so it
     * runs on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                AudioPlaylistActivity.this.removeDialog(3);
                String lineSeparator = System.getProperty("line.separator");
                // The reference check catches the ShoutcastInfo.empty() passed when a fetch is
                // skipped; both that value and null show only the item title.
                if (info != null && info != ShoutcastInfo.empty()) {
                    // A serverStatus of 0 means offline and any other value online. The status
                    // text is five lines: state, current and unique listeners, peak, max and
                    // bitrate, joined by the system line separator.
                    String status = (info.serverStatus != 0
                            ? AudioPlaylistActivity.this.getString(R.string.metadata_status_online)
                            : AudioPlaylistActivity.this.getString(R.string.metadata_status_offline)) + lineSeparator
                            + AudioPlaylistActivity.this.getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                            + lineSeparator + AudioPlaylistActivity.this.getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + lineSeparator
                            + AudioPlaylistActivity.this.getString(R.string.metadata_max_listeners,
                            info.maxListeners) + lineSeparator
                            + AudioPlaylistActivity.this.getString(R.string.metadata_bitrate,
                            info.bitrate);
                    // Example: with song title "Live Set", the title becomes the item title, a
                    // blank line, then "Live Set". An empty song title leaves the item title
                    // alone.
                    AudioPlaylistActivity.this.setStreamInfo(item, info.getSongTitle().length() > 0
                            ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title, status);
                } else {
                    AudioPlaylistActivity.this.setStreamInfo(item, item.title, "");
                }
                AudioPlaylistActivity.this.trackInfoScrollY = 0;
                // The shown flag is set before showDialog, because onPrepareDialog fills dialog 2
                // only while it is true.
                AudioPlaylistActivity.this.setTrackInfoShown(true);
                AudioPlaylistActivity.this.showDialog(2);
            }
        });
    }

    private boolean canFetchTrackInfo(String uri) {
        // Null URIs are refused. If getFailedTrackId returns null, any non-null URI passes.
        return uri != null && !uri.equals(this.getFailedTrackId());
    }

    protected void showTrackInfoLines(String title, String artist, String album, String year, String shoutcast,
            String description) {
        ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(
                title != null && title.length() > 0 ? title : this.getString(R.string.track_has_no_title));
        this.showTrackInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        this.showTrackInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        this.showTrackInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, year);
        this.showTrackInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        this.showTrackInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, description);
    }

    private void showTrackInfoLine(int headingId, int lineId, int textId, String text) {
        // Heading, divider line and text are hidden together when the text is null or empty.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) this.trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Asks the manager service to load this screen's saved playlist if it is no older than
     * maxAgeMillis. The receiver registered in onStart handles the loaded and not-loaded
     * broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(this.managerPrefix + "action.LOAD", null, this, this.managerClass);
        // The screen name plus _playlist.json, the same name that expandPlaylist asks the service
        // to save under.
        intent.putExtra(EXTRA + "FILENAME", this.screenName + "_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Example: for Audio145644, substring(5) drops "Audio", giving
        // Audio145644/playlist_609321_616728_145644.
        expander.playlistId = this.screenName + "/playlist_609321_616728_" + this.screenName.substring(5);
        return expander;
    }

    private void expandPlaylist() {
        Intent intent = new Intent(this.managerPrefix + "action.EXPAND", null, this.getApplicationContext(),
                this.managerClass);
        Playlist.PlaylistExpander expander = this.newExpander();
        expander.ownerClassName = this.getClass().getName();
        // A playlist built without loading resources is handed to the manager first. The service
        // is then started with the resource ids added below.
        this.setManagerPlaylist(expander.build());
        intent.putExtra(EXTRA + "FILES_RES_ID", this.filesId);
        intent.putExtra(EXTRA + "TITLES_RES_ID", this.titlesId);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", this.descriptionsId);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", this.typesId);
        intent.putExtra(EXTRA + "FILENAME", this.screenName + "_playlist.json");
        // Asks the service to save the expanded playlist to the same file that loadPlaylist reads.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
    }

    private void setupPlaylistView() {
        // The adapter is created once; later playlists are swapped into it instead of replacing
        // the adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.rowLayoutId));
        } else {
            ((PlaylistAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
        }
    }

    // Shows the service's playlist, and so its current track, when the service plays this screen's playlist.
    private void keepServicePlaylist() {
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        // The view switches only when this screen has a playlist and isSamePlaylist accepts the
        // service's one. The list then shows the service's instance, with its current index.
        if (this.playlist != null && this.playlist.isSamePlaylist(servicePlaylist)) {
            this.playlist = servicePlaylist;
            this.setupPlaylistView();
        }
    }

    private void playTrackAt(int index) {
        // Does nothing before the service is bound, without a playlist, or for an index at which
        // getItem returns null.
        if (this.playlist != null && this.playlist.getItem(index) != null && this.audioService != null) {
            this.playlist.setCurrentIndex(index);
            this.audioService.setPlaylist(this.playlist);
            // Player type 0, the same value sent in the bind intent in onStart.
            this.audioService.playerType = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // The index goes both into the service's playlist above and into the play intent.
            intent.putExtra(PACKAGE + "extra.TRACK_INDEX", index);
            this.startService(intent);
            // Redraws all rows after the current index has changed.
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public final void onPlaylistItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            this.playTrackAt(index);
        }
    }

    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int index) {
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 with the row index as the item id; onContextItemSelected relies on both.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(this.titleId);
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
        return AudioPlaylistActivity.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items outside group 6 go to the superclass.
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // A null item is allowed; preparing dialog 3 then posts the no-track failure.
        this.trackInfoItem = this.playlist != null ? this.playlist.getItem(item.getItemId()) : null;
        this.showDialog(3);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(this.titleId);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Expandable playlists come from the manager service and arrive later by broadcast.
        // Otherwise the playlist is built at once from the resource arrays.
        this.playlistExpandable = Playlist.isExpandable(this, this.typesId, this.filesId);
        if (this.playlistExpandable) {
            // Passes one day, 86,400,000 ms, as the maximum age of the saved playlist.
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
        } else {
            Playlist.PlaylistExpander expander = this.newExpander();
            expander.loadFromResources(this, this.filesId, this.titlesId, this.descriptionsId, this.typesId);
            expander.ownerClassName = this.getClass().getName();
            this.playlist = expander.build();
            this.setupPlaylistView();
        }
        // Volume keys change the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated each time the dialog is created and kept for showTrackInfoLines and
                // onPrepareDialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                this.setTrackInfoHeadings(this.trackInfoView);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear the shown flag, so a later prepare doesn't
                        // refill the dialog from old text.
                        AudioPlaylistActivity.this.setTrackInfoShown(false);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        AudioPlaylistActivity.this.setTrackInfoShown(false);
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only has an effect while a task runs. cancel(true) may
                        // interrupt the task's thread, and the dialog is removed so the next
                        // showDialog(3) creates and prepares it again.
                        if (AudioPlaylistActivity.this.trackInfoTask != null) {
                            AudioPlaylistActivity.this.trackInfoTask.cancel(true);
                            AudioPlaylistActivity.this.trackInfoTask = null;
                            AudioPlaylistActivity.this.trackInfoItem = null;
                            AudioPlaylistActivity.this.removeDialog(3);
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
        // A running metadata task is cancelled when the screen is destroyed.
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
            // Fills only while the shown flag is set and the view exists.
            if (this.isTrackInfoShown() && this.trackInfoView != null) {
                this.fillTrackInfo();
                // Restores the stored scroll offset, which every fill path sets to 0.
                this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.trackInfoScrollY);
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch when it is prepared. With no item, the no-track failure is
            // posted. A live stream uses MetadataFetchTask unless its URI failed before. An asset
            // opens its file under the playlist's asset folder. Every other type goes to
            // RemoteTrackInfoTask.
            AudioItem item = this.trackInfoItem;
            if (item == null) {
                // Posted, so dialog 3 is removed only after this preparation returns.
                this.handler.post(this.newNoTrackFailure());
            } else if (item.trackType.isLiveStream()) {
                if (this.canFetchTrackInfo(item.uri)) {
                    MetadataFetchTask task = new MetadataFetchTask(this.newStreamInfoListener(item));
                    this.trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    // A URI that failed before shows only the title, with no new request.
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else if (item.isAsset()) {
                String folder = this.playlist.assetFolder;
                try {
                    AssetFileDescriptor file = this.getAssets().openFd(
                            folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                    AssetTrackInfoTask task = new AssetTrackInfoTask(this.newTrackInfoListener(item));
                    this.trackInfoTask = task;
                    task.execute(file);
                } catch (IOException e) {
                    // If openFd throws, the failure runnable is posted and shows the item's own
                    // title and description.
                    this.handler.post(this.newTrackInfoFailure(item));
                }
            } else {
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(this.newTrackInfoListener(item));
                this.trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // bindRequested stops a second bind while the first is still connecting.
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent(PACKAGE + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(PACKAGE + "extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service for the bind if it isn't running.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for this screen's manager broadcasts under managerPrefix, plus the package-wide
        // TRACK_CHANGED.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(this.managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(this.managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(this.managerPrefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(PACKAGE + "broadcast.TRACK_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            PrivateReceivers.register(this, this.playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds even when the connection hasn't completed yet, then resets both flags so onStart
        // binds again.
        if (this.audioBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }
        if (this.playlistManagerReceiver != null) {
            // The receiver lives from onStart to onStop and is registered again on the next start.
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
            // PLAYLIST_NOT_LOADED makes the screen expand from resources, and TRACK_CHANGED
            // re-syncs with the service. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the manager's
            // playlist only when it is non-null.
            if ((AudioPlaylistActivity.this.managerPrefix + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(intent.getAction())) {
                AudioPlaylistActivity.this.expandPlaylist();
            } else if ((PACKAGE + "broadcast.TRACK_CHANGED").equals(intent.getAction())) {
                AudioPlaylistActivity.this.keepServicePlaylist();
            } else if (AudioPlaylistActivity.this.getManagerPlaylist() != null) {
                AudioPlaylistActivity.this.playlist = AudioPlaylistActivity.this.getManagerPlaylist();
                AudioPlaylistActivity.this.setupPlaylistView();
                // After a new playlist arrives, it is checked against the service's playlist so
                // the list shows the service's current track.
                AudioPlaylistActivity.this.keepServicePlaylist();
            }
        }
    }
}
