/*
 * Drives a playlist screen for audio tracks. It binds to AudioService for play, pause, stop, seek
 * and track changes, and tracks player state through broadcasts received by inner
 * BroadcastReceiver classes. Audio145639_PlaylistManager loads, expands and saves the playlist in
 * the background and hands the result back through a static current playlist plus a broadcast.
 * Long-pressing a track opens a context menu whose group IDs select an action: ringtone setting
 * after permission checks, sharing, a track info dialog filled by background tasks, or cache
 * downloads. Shuffle and repeat modes persist in shared preferences and are copied into both the
 * activity's playlist and the service's playlist.
 */
package com.mivorio.dev616728.app609321;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as the playlist adapter's item-click and
 * context-menu callback, so one instance owns all user input for the screen.
 */
public class Audio145639
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextListener {
    /**
     * Static so every instance shares one navigator; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentNavigator parentNavigator = new MivorioActivity.ParentNavigator();

    /**
     * The value -1 means not yet resolved; onCreate fills it from AppResources, and the share
     * actions use it for the fallback message that names the app.
     */
    int appNameRes = -1;

    private static boolean enabledFlag = true;
    private int toolbarColor;
    /**
     * Vertical scroll offset of the track info description, saved in onSaveInstanceState,
     * reapplied in onPrepareDialog and reset to 0 whenever fresh track info is shown.
     */
    int trackInfoScrollY;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private CacheStore cacheStore;
    /**
     * Set and cleared by cacheConnection; it tracks connection state only, while audioCacheService
     * itself is what callers test before using the cache.
     */
    private boolean cacheServiceBound;

    /**
     * True when the playlist is built by the playlist manager rather than read straight from
     * resource arrays; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start (no saved state); the first place that sees both a playlist and a
     * connected service may start track 0 and then clears it, so auto-play happens at most once
     * per creation.
     */
    private boolean needsInitialLoad;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and survives recreation through the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    /**
     * True while the track info dialog is on screen; cleared by the dialog's OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Holds one of the CONTEXT_ constants while a ringtone request waits on a permission dialog,
     * the runtime permission prompt or the system write-settings screen; -1 means nothing is
     * pending.
     */
    private int pendingType = -1;
    /**
     * Playlist index that goes with pendingType; it is reset to -1 together with it on every path
     * that ends the request.
     */
    private int pendingItemId = -1;
    /**
     * These three constants serve both as context-menu group IDs and as runtime-permission request
     * codes, so onRequestPermissionsResult can map a result straight back to the sound type the
     * user picked.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Mirror of the text last put in the title view, kept so it can be saved in the bundle and
     * compared against the no-track string in the service receiver.
     */
    private String statusText;

    private View trackInfoView;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is parcelled into the saved state so a fetch that was
     * running can be noticed again after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running fetch task, if any; it is cancelled from the progress dialog's cancel handler and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * When a live stream's URI equals this value, onPrepareDialog skips the metadata fetch and
     * shows empty stream info. It is volatile so a write from another thread becomes visible to
     * the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Null until the options menu is built, or when refresh is removed from it; showRefreshAction
     * checks it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A non-null receiver field means that receiver is registered: onStart creates and registers
     * it, and onStop unregisters it and sets the field back to null.
     */
    private Audio145639.AudioServiceReceiver audioServiceReceiver;
    private Audio145639.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio145639.SetRingtoneReceiver setRingtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cancelled and cleared in onStop; CacheSyncTask checks isCancelled between items so a
     * cancelled pass stops early.
     */
    private Audio145639.CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * A single toast that showToast reuses, so rapid mode changes replace its text rather than
     * stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Opaque-ish white fallbacks in ARGB form; applyThemeColors replaces both with the toolbar
     * theme's primary and secondary text colors.
     */
    private int defaultColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStop unbinds when either is set, so a bind that has not yet
     * connected is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the context and options menus; each menu entry and each handler checks
     * its switch, so turning one off removes both the entry and its action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created during field initialisation on the thread that builds the activity, so runnables
     * posted here run on that thread's looper and may touch views.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio145639_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Each tick flips currentTimeView between visible and invisible. Callers that stop blinking
     * also force the view VISIBLE, since a stop can land on the invisible phase.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position once per second. It reposts
     * itself only while the service reports playing, so pausing or stopping ends the loop after
     * one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentMsecs = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label falls back to 0:00 in
                    // that case.
                    if (currentMsecs != -1) {
                        seekBar.setProgress(currentMsecs);
                        setCurrentTimeText(TimeFormatter.format(currentMsecs));
                    }
                    else {
                        seekBar.setProgress(currentMsecs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up once and caches it; if the layout lacks the view, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any value other than the three
     * TYPE_ constants throws IllegalArgumentException, so callers pass only those.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Runs the checks needed before a track can become a system sound: external storage mounted, a
     * playlist present, a valid index, the track not a live stream, and a phone present when the
     * type is a ringtone. If all pass, it starts SetRingtoneService with the item, the playlist's
     * asset folder and the type; otherwise it shows a toast naming the reason.
     */
    private void setRingtone(int itemId, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }

                if (item != null) {
                    boolean allowed = true;

                    if (item.trackType.isLiveStream()) {
                        // Live streams cannot be used as ringtones
                        allowed = false;
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Cannot set ringtone
                        allowed = false;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                    if (allowed) {
                        // The service receives everything it needs in extras; its outcome arrives
                        // later as RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver
                        // listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev616728.app609321.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev616728.app609321.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // not ready
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Stores the request as pending first, so any callback path can resume it. If storage
     * permission is missing, it shows a rationale dialog or requests the permission straight away,
     * using the CONTEXT_ value as request code; if permission is granted, it sets the sound at
     * once and clears the pending state. Example: CONTEXT_NOTIFICATION (2) becomes request code 2,
     * and onRequestPermissionsResult maps 2 to TYPE_NOTIFICATION.
     */
    private void checkStoragePermissionAndSet(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message;

                message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType still holds the type given to this method,
                                        // so the request code again matches one of the CONTEXT_
                                        // constants.
                                        ActivityCompat.requestPermissions(Audio145639.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    // Declining or dismissing clears the pending request, so no
                                    // later callback can act on a stale selection.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // already granted
            switch (type) {
                case CONTEXT_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_NOTIFICATION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_ALARM:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * From API 23 on, changing system sounds requires the special write-settings access, which
     * Settings.System.canWrite reports; older versions grant it at install, so the method returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else
            // no permission necessary
            return true;
    }

    /**
     * Asks the user to open the system write-settings screen for this app. The screen is started
     * with request code 50, and onActivityResult checks that code to resume the pending request
     * once access is confirmed.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;

        String message;
        message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's own toggle rather than on a list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev616728.app609321"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE is treated as phone-less.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the long-press menu for one row. Each entry's group ID selects the action and its
     * item ID carries the playlist index, which is how onContextItemSelected learns which track
     * was chosen. An invalid index leaves the menu empty, the track info entry appears only when
     * the item exists, and the ringtone entry also needs phone hardware.
     */
    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int menuItemIndex) {
        AudioItem item = null;

        if (playlist != null) {
            if (!playlist.isValidIndex(menuItemIndex))
                return;
            item = playlist.getItem(menuItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(CONTEXT_RINGTONE, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_NOTIFICATION, menuItemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_ALARM, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int menuItemIndex) {
        if (menuItemIndex >= 0) {
            playTrackAt(menuItemIndex);
        }
    }

    /**
     * Marks the index as current in the local playlist, gives that playlist to the service and
     * sends a play intent carrying the index. If the service is not yet bound, the same intent is
     * used to bind; otherwise the seek bar is refreshed at once. Nothing plays while the adapter
     * or the service is missing.
     */
    private void playTrackAt(int menuItemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(menuItemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItemAt(menuItemIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumePlayback(false);

            Intent intent;

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev616728.app609321.extra.TRACK_INDEX", menuItemIndex);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // write the service's now-playing text into it.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio145639_activity_title);

        // Inflates the transport controls into the stub. NO_ID leaves the inflated root with the
        // ID from its own layout file instead of giving it a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport button shares this activity as its listener; onClick tells them apart by
        // view ID.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppResources.getAppNameRes(this);
        }

        boolean haveTrackInfo = false;

        // Restores the track info and refresh state; the keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was running or the dialog was open; it later forces the playlist
            // reload to use a zero maximum age.
            haveTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start asks for auto-play of the first track; a recreated activity keeps
        // whatever the service is doing.
        needsInitialLoad = savedInstanceState == null;
        // When the manager is idle, an expandable playlist is requested as a background load with
        // a maximum age of 86,400,000 ms (1000 x 60 x 60 x 24, that is 24 hours), or 0 when the
        // track info dialog was involved. A static playlist is built right away from four parallel
        // resource arrays.
        if (!Audio145639_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio145639_track_types,
                            R.array.Audio145639_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // try to load the saved playlist
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours
                if (showingTrackInfo || haveTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistIfStale(maxAgeMillis);
            }
            else {
                // not expandable
                // load the static list
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio145639/playlist_609321_616728_145639";
                Playlist.PlaylistExpander loaded = builder.loadFromResources(this,
                        R.array.Audio145639_track_files,
                        R.array.Audio145639_track_titles,
                        R.array.Audio145639_track_descriptions,
                        R.array.Audio145639_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from shared preferences, so the user's last choice
                // applies to a freshly built list.
                loaded.playlistOrder = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                setupAdapter();
            }
        }
        else {
            // playlist is already in progress
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio145639_track_types,
                                R.array.Audio145639_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio145639_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // The value -1 tells applyThemeColors to take the text color from the toolbar theme, since
        // no toolbar swatch has arrived yet.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager to read the saved playlist file if it is not older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.action.LOAD",
                null,
                this,
                Audio145639_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME",
                "Audio145639_playlist.json");
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the service
     * starts, because the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.action.SAVE",
                null,
                this,
                Audio145639_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME",
                "Audio145639_playlist.json");
        Audio145639_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that already holds the ID, order, repeat mode and
     * owner, then passes the resource array IDs to expand from. The manager saves the result
     * itself when it finishes, and the refresh indicator stays on until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio145639_PlaylistManager.class
        );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio145639/playlist_609321_616728_145639";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio145639_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio145639_track_files);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio145639_track_titles);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio145639_track_descriptions);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio145639_track_types);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME",
                "Audio145639_playlist.json");
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so row views
     * are reused across reloads. It then scrolls to the row saved in the listIndex preference (0
     * if none) and, on a fresh start with a connected service, may start playback.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        this.playlist,
                        R.layout.audio_list_row_audio145639));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Auto-play starts track 0 when the service is stopped, or when it is paused on
            // another playlist. Example: the service is paused on this same playlist, so it stays
            // paused and the user's place is kept.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentList)) {
                    playTrackAt(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Reads the stored order name, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException for a name that is not an enum constant. The fallback chain of
     * local playlist, then service, then SEQUENTIAL runs only when no stored value was read.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        // This named preferences file holds the shuffle and repeat modes, and is separate from the
        // activity-private preferences that hold the list position.
        SharedPreferences prefs = this.getSharedPreferences
                ("com.mivorio.dev616728.app609321.AudioActivity", MODE_PRIVATE);
        Playlist.PlaylistOrder shuffleMode = null;
        if (prefs != null)
            shuffleMode =
                    Playlist.PlaylistOrder.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                    Playlist.PlaylistOrder.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            Playlist playlist = this.playlist;
            if (playlist != null)
                shuffleMode = playlist.playlistOrder;
            else if (audioService != null)
                shuffleMode = audioService.getPlaylistOrder();
            else
                shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode but for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getSharedPreferences
                ("com.mivorio.dev616728.app609321.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            Playlist playlist = this.playlist;
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Sets the order on the local playlist (reshuffling it for SHUFFLE) and then on the service's
     * playlist. The service copy is reshuffled only when hasSameOrder does not already report a
     * match with the local playlist, so the two lists keep the same shuffled order. The choice is
     * persisted, and a toast is shown when a message is given.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String message) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.playlistOrder = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }

        // get the audioservice playlist if there is one
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        else
            playlist = null;
        if (playlist != null) {
            playlist.playlistOrder = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                boolean samePlaylist = false;
                if (this.playlist != null) {
                    samePlaylist = playlist.hasSameOrder(this.playlist);
                }
                if (!samePlaylist) {
                    // shuffle the service playlist
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getSharedPreferences
                ("com.mivorio.dev616728.app609321.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a read in getShuffleMode right after sees the
                // new value.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows shuffle on in the primary text color (defaultColor) and shuffle off in the secondary
     * color (activeColor).
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(defaultColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the icon and tint for the repeat button: repeat-one uses its own icon, ALL_TRACKS and
     * ONE_TRACK use defaultColor, and OFF uses activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColorAttr(this,
                            R.attr.colorPrimary));
                    repeat.setColorFilter(defaultColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    repeat.setColorFilter(defaultColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then updates the button, persists
     * the choice and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        Playlist playlist = this.playlist;
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getSharedPreferences
                ("com.mivorio.dev616728.app609321.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Syncs both buttons with the stored modes; it runs after the service connects and after a
     * playlist arrives from the manager.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Keeps share pinned as an action only when sharing is enabled, and keeps refresh only for
     * expandable playlists. If refresh progress was requested before the menu existed, it is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any order
     * other than SEQUENTIAL counts as shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // syncs menu items with shuffle mode

        SubMenu shuffle;
        int checkedId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            shuffle = item.getSubMenu();
            if (shuffle != null) {
                checkedId = getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on;
                item = shuffle.findItem(checkedId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeat = item.getSubMenu();
            if (repeat != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                item = repeat.findItem(checkedId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. The shuffle entries return false on purpose so the
     * superclass still sees them, and the repeat entries are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // The scroll position is saved before expansion so setupAdapter can restore it when
            // the new list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Builds the share text from the service's now-playing title and the item's shareable
            // URI when a track is loaded. Otherwise it uses the local playlist's current item, and
            // as a last resort a message naming the app.
            case R.id.share:
                String message = "";
                AudioItem currentItem;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message =
                            getString(R.string.listening_to, AppResources.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item for sharing: the title, then any of artist, album and year in brackets, then
     * the shareable URI, all wrapped in the listening_to string. Example: title Song, artist A, no
     * album, year 2001 gives Song (A, 2001). An item without a title uses its URI instead.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String author = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveAuthor, haveAlbum, haveYear;
                haveAuthor = author != null && author.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;

                if (haveAuthor || haveAlbum || haveYear) {
                    text += " (";
                    if (haveAuthor) {
                        text += author;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Fills the track info fields. With non-empty stream info (compared by reference against
     * ShoutcastInfo.empty()), the live song title follows the item title after a blank line, and
     * the stream block lists server status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are blanked, so their sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.serverStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler so the view work
     * runs on its looper. The progress dialog is removed, the fields are filled, and the info
     * dialog opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a connected cache service, a non-empty URI and a file already present at the
     * cache path the service reports for that URI.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * Dialog 2 is the track info view and dialog 3 is the fetch progress. Dialog 2 is built once;
     * dismissing it by OK or cancel clears showingTrackInfo. Cancelling dialog 3 cancels the
     * running task and removes the dialog, so the next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the stored fields into the
     * view, and for dialog 3 it starts the fetch that later leads to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section has a heading, a rule line and a text view; an empty or
                // null value hides all three so no empty heading is left.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams go to MetadataFetchTask with the stream URI, unless the URI matches
            // lastBadHtml, in which case empty stream info is shown directly. Other tracks use
            // AssetTrackInfoTask on an asset file descriptor or RemoteTrackInfoTask on the URI.
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewTrackInfoUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        Audio145639StreamInfoListener listener = new Audio145639StreamInfoListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = item;
                    Audio145639TrackInfoListener listener = new Audio145639TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.assetFolder : null;
                            // Example: folder audio and URI a.mp3 give audio/a.mp3; a null or
                            // empty folder leaves the plain URI.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and a
                            // failure runnable is posted, so the progress dialog is not left
                            // waiting for a task that never ran.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio145639TrackInfoFailure(this, item));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // With no item to describe, a failure runnable is posted instead of starting a
                // task.
                handler.post(new Audio145639NoTrackFailure(this));
            }
        }
    }

    /**
     * Cancels any fetch so its listener does not reach a destroyed activity, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving one, stops the cache sync,
     * and releases the binding and the three receivers that onStart set up. The seek bar and title
     * view references are cleared so the next start looks them up in the current layout.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio145639_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Persists the scroll position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, using 0 when there is none, along with the player state
     * name and current index. The listIndex value is what setupAdapter scrolls back to.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh item's action view to show that a refresh is running; if the menu is not
     * built yet, the request is kept in progressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and enables it only while the service is playing this playlist. It
     * sets the maximum to the track duration, shows the times (0:00 when the service reports -1),
     * and starts the one-second progress loop if playing. The change listener is installed fresh
     * on each call and replaces the previous one.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when the view reference was cleared, which
                    // playTrackAt does to force a refresh after starting a track.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentMsecs = audioService.getCurrentPosition();
                    if (currentMsecs != -1) {
                        seekBar.setProgress(currentMsecs);
                        setCurrentTimeText(TimeFormatter.format(currentMsecs));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalMsecsInt = audioService.getDuration();
                    if (totalMsecsInt != -1) {
                        setTotalTimeText(TimeFormatter.format(totalMsecsInt));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                // Only drags by the user seek; progress set by code also fires
                                // this callback, and the fromUser check keeps that from feeding
                                // back into the service.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The item ID is the playlist index placed there by onCreatePlaylistItemContextMenu, and the
     * group ID picks the action; an ID of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // Write-settings access is checked first, then storage permission; each step
                // stores the pending request, so the flow can resume after the user returns.
                case CONTEXT_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(CONTEXT_RINGTONE, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_RINGTONE, itemIndex);
                        }
                    }
                    break;

                case CONTEXT_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(CONTEXT_NOTIFICATION, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_NOTIFICATION, itemIndex);
                        }
                    }
                    break;

                case CONTEXT_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(CONTEXT_ALARM, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_ALARM, itemIndex);
                        }
                    }
                    break;

                // Shares the long-pressed track rather than the playing one, using the same text
                // format as the options-menu share.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String message;
                        AudioItem selectedItem;

                        if (playlist != null) {
                            selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                message = getNowPlayingText(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppResources.getAppName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                 .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                // Storing the item before showDialog matters, because onPrepareDialog for dialog 3
                // reads pendingTrackInfoItem to start the fetch.
                case 6: {
                    AudioItem selectedItem;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                // Downloads the track and then plays it. A connected cache service is called
                // directly; otherwise a DOWNLOAD intent starts it with AUTOPLAY true. The third
                // download argument mirrors that AUTOPLAY extra, and live streams or
                // non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.trackType.isLiveStream()
                                ) {
                            // download and play
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                Intent intent =
                                        new Intent("com.mivorio.dev616728.app609321.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as the previous case but downloads without playing: the third argument and
                // the AUTOPLAY extra are false.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.trackType.isLiveStream()
                                ) {
                            // download only
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            }
                            else {
                                Intent intent =
                                        new Intent("com.mivorio.dev616728.app609321.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the connected cache service; no intent fallback exists for this
                // action.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(itemIndex);
                    break;

                case 15:
                    playTrackAt(itemIndex);
                    break;

                // Pauses only when the row is the service's current track in this same playlist; a
                // long-press on any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)
                            ) {
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                // Stops under the same condition as the pause action above.
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)
                            ) {
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                // Rewinds to 0. A track that is current in the service is also seeked, and in both
                // cases the cached playback position is reset to 0 and the rows are redrawn to
                // show it.
                case 18:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(itemIndex), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(itemIndex), 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the connected service, or through a DELETE
                // intent when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else {
                                Intent intent =
                                        new Intent("com.mivorio.dev616728.app609321.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            processed = super.onContextItemSelected(item);

        return processed;
    }

    /**
     * On connect, takes the service from the binder's reference, refreshes the seek bar and starts
     * blinking when paused. It then reconciles playlists: a non-empty service playlist with the
     * same identity replaces the local one so both share one instance, while a null or empty one
     * receives the local list. A non-empty but different service playlist is left alone. Auto-play
     * and the mode indicators follow.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlayerState() ==
                    AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio145639.this.playlist.isSamePlaylist(playlist)) {
                        Audio145639.this.playlist = playlist;
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                else {
                    audioService.setPlaylist(Audio145639.this.playlist);
                    audioService.playerType = 0;
                    audioService.setResumePlayback(false);
                }
                if (needsInitialLoad) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !Audio145639.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Most service-driven UI updates check this first, so a service busy with another playlist
     * does not move this screen's seek bar or buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On connect, asks the cache service to load this screen's cache file; on disconnect, drops
     * cacheStore.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio145639_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    /**
     * Hands targetPlaylist to the service while keeping the service's current track. When the
     * service holds a different list instance with the same identity, the playing item is found in
     * target by index, then by item, then by URI. Example: the service plays index 3, target has
     * another item there and indexOfItem finds it at 7, so target's current index becomes 7. A
     * service playlist with another identity makes the method return without changes.
     */
    private void syncServicePlaylist(Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    // match current track
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 ||
                            !AudioItem.areSame(targetPlaylist.getItem(playingIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playingIndex = targetPlaylist.indexOfItem(audioItem);
                            if (playingIndex == -1) {
                                playingIndex = targetPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            playingIndex = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(playingIndex)) {
                        targetPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The player state is copied so the new instance reports the same playing or
                // paused state as the one it replaces.
                targetPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this playlist. STATE_CHANGED
     * resets or resumes the controls for each state, POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev616728.app609321.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString =
                            intent.getStringExtra("com.mivorio.dev616728.app609321.extra.STATE");
                    // valueOf throws IllegalArgumentException for a missing or unknown state name,
                    // so the broadcast must carry a PlayerState constant name.
                    AudioService.PlayerState state =
                            AudioService.PlayerState
                                    .valueOf(stateString);
                    switch (state) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no-track
                            // text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.startBlinking();
                            }
                            break;

                        case Playing:
                            // updateSeekBar restarts the one-second progress loop, which ended
                            // when playback last paused or stopped.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so the playing row's indicator
                    // matches the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev616728.app609321.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent
                                .getIntExtra("com.mivorio.dev616728.app609321.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                else if ("com.mivorio.dev616728.app609321.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text =
                            intent.getStringExtra("com.mivorio.dev616728.app609321.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. When the service is stopped and
                    // the title is not already that string, the text is blanked to match how the
                    // Stopped state clears the title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null &&
                                audioService.getPlayerState() ==
                                        AudioService.PlayerState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if (!"com.mivorio.dev616728.app609321.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev616728.app609321.broadcast.ERROR".equals(action)) {
                    String errorStatus =
                            intent.getStringExtra
                                    ("com.mivorio.dev616728.app609321.extra.ERROR_MESSAGE");
                    if (errorStatus != null) {
                        setTrackTitle(errorStatus);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes playlists produced by the manager service. samePlaylist is computed before the local
     * list is replaced, and stays true when the service has no playlist at all. A loaded or
     * expanded list gets the stored shuffle and repeat modes reapplied, is synced into the service
     * and shown. A loaded one is also saved again, and the seek bar and blink state are refreshed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null) {
                    samePlaylist = false;
                }
                else {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && !currentPlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio145639_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preferences win over any modes saved in the playlist file, so the
                    // user's latest toggle is kept.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();

                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlayerState() ==
                                    AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.startBlinking();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When loading yields no playlist, the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null) {
                    samePlaylist = false;
                }
                else {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null &&
                            !currentPlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio145639_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Hidden whether or not a playlist arrived, so the indicator cannot stay on after
                // expansion ends.
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf
                                    (statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev616728.app609321.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the service on a background thread. A
     * downloaded flag is cleared unless keeping downloads is enabled and the file exists. QUEUED
     * entries start downloading when auto-download is on, and PLAYING or STREAMING marks move to
     * STOPPED on rows that are not current. The current row gets STREAMING, PLAYING or PAUSED from
     * the service. owner must be assigned before execute, because doInBackground reads it
     * directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio145639 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateViews = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean keepDownloadedStatus = CacheSettings.isKeepDownloadsEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.emptyItem() is used for
                    // comparison, and the STOPPED branch applies to every PLAYING or STREAMING
                    // row.
                    AudioItem currentTrack = isCurrentPlaylist
                                             ? owner.audioService.getCurrentItem()
                                             : AudioItem.emptyItem();
                    int itemCount = owner.playlist.size();
                    // The cancellation check runs between items, so a cancel from onStop ends the
                    // pass without finishing the list.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameItem(currentTrack);
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded &&
                                        !(keepDownloadedStatus && owner.isCachedFileAvailable(uri))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    updateViews = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.trackType.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !itemIsCurrent)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateViews = true;
                                }
                            }
                            if (isCurrentPlaylist && itemIsCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateViews = true;
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateViews = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateViews = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags are reconciled; playback states
                    // are left unchanged.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri) &&
                                    owner.audioCacheService.getItem(uri).downloaded &&
                                    !(keepDownloadedStatus && owner.isCachedFileAvailable(uri))) {
                                owner.audioCacheService.setDownloaded(uri, false);
                                updateViews = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updateViews);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateViews = (Boolean) result;
            if (!isCancelled() && updateViews && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lists the class names that count as parents of this screen, read from a shared resource
     * array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts the current index, or 0 when there is no
     * playlist. Previous and next go to the service while it plays this playlist; otherwise they
     * only move the local cursor and redraw rows. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev616728.app609321.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev616728.app609321.extra.PLAYER_TYPE", 0);

                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistOrder shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Treats playback as playing only when the service is also on this playlist, then shows
     * exactly one of the play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingThisPlaylist())
            playing = true;
        else
            playing = false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed from the manager's
     * status. EXPANDED triggers a new expansion, and SAVED triggers a load that accepts a file up
     * to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resumeAds();
            PlaylistStatus status =
                    Audio145639_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that a configuration change is keeping state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live view only
     * while the info dialog is showing, so a closed dialog keeps the last stored value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent unless a bind is already done or requested. It
     * then registers the three receivers through PrivateReceivers for the actions their onReceive
     * methods handle, and finally refreshes the seek bar with whatever service state is already
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev616728.app609321.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev616728.app609321.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.mivorio.dev616728.app609321.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction
                    ("com.mivorio.dev616728.app609321.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction
                    ("com.mivorio.dev616728.app609321.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction
                    ("com.mivorio.dev616728.app609321.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev616728.app609321.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                PrivateReceivers.register(this, audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev616728.app609321.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                PrivateReceivers.register(this, setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter(
                            "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio145639.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                PrivateReceivers.register(this, playlistManagerReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * A background of -1 means no swatch color; otherwise the control bar takes the toolbar
     * background, and the foreground color is used for the icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Uses the given text color, or the toolbar theme's primary text color when -1 is passed, as
     * defaultColor for transport icons and time labels. It derives activeColor from the theme's
     * secondary text color for the shuffle and repeat buttons, whose tint the indicator updates
     * may change later.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                defaultColor =
                        ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attr));
            }
        }
        else
            defaultColor = textColor;
        activeColor = defaultColor;

        int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor =
                    ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme),
                            defaultColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null)
            view.setTextColor(defaultColor);
        view = (TextView) findViewById(R.id.time_current);
        if (view != null)
            view.setTextColor(defaultColor);
        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (TextView) findViewById(R.id.time_total);
        if (view != null)
            view.setTextColor(defaultColor);
    }

    /**
     * Supplies the layout that the base activity installs; the music controls stub, buttons and
     * list must exist in it for onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the text in statusText, so it survives recreation and can be compared in the service
     * receiver, before setting it on the view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted and a request is pending, the storage check continues; if not, the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemId != -1) {
                    checkStoragePermissionAndSet(pendingType, pendingItemId);
                }
            }
            else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the CONTEXT_ constants, so each case maps back to its RingtoneManager type
     * and uses the stored pendingItemId. An empty result array, as from an interrupted request,
     * sets nothing, and the pending state is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(final String permissionText,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(permissionText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Empty or null messages show nothing; otherwise the single Toast is created on first use and
     * its text replaced on later calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
