/*
 * Shows a list of audio tracks defined by resource arrays and controls their playback through a
 * bound AudioService. The screen mirrors the service's state into play/pause buttons, a seek bar,
 * time labels and a title line. When the track arrays need expanding, the playlist is loaded,
 * expanded and saved by Audio145641_PlaylistManager; its results arrive as broadcasts to
 * PlaylistManagerReceiver, which hands the new list to the service through syncServicePlaylist and
 * redraws it with refreshList. Shuffle and repeat choices are kept in SharedPreferences and
 * applied to both the local and the service playlist. A per-track context menu can set a ringtone
 * (after a write-settings then storage permission chain), share text, or fetch track info that
 * ends in a dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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
import android.text.format.DateUtils;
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

public class Audio145641 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {

    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat mode names;
     * setShuffleMode and setRepeatMode write it, getShuffleMode and getRepeatMode read it. The
     * scroll and player state keys below go to a different store, the one returned by
     * getPreferences.
     */
    protected final static String PREFS_NAME = "com.mivorio.dev616728.app609321.AudioActivity";

    /**
     * Bundle key for statusText, saved in onSaveInstanceState and put back on the title view in
     * onCreate.
     */
    protected final static String KEY_STATUS_TEXT = "StatusText";
    /**
     * Keys in the activity's own getPreferences store written by savePlaylistState; refreshList
     * reads the list index back to restore the scroll position, defaulting to 0.
     */
    protected final static String KEY_PLAYER_STATE = "playerState";
    protected final static String KEY_CURRENT_TRACK = "currentTrack";
    protected final static String KEY_LIST_INDEX = "listIndex";

    /**
     * Dialog ids for the showDialog/onCreateDialog/onPrepareDialog cycle: DIALOG_GET_TRACK_INFO is
     * the spinner whose preparation starts the fetch, and DIALOG_TRACK_INFO shows the gathered
     * fields afterwards.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Keys inside PREFS_NAME whose values are enum names, e.g. "ONE_TRACK" or "SHUFFLE", parsed
     * back with valueOf.
     */
    protected final static String REPEAT_EXTRA_MODE = "REPEAT_MODE";
    protected final static String PLAYLIST_EXTRA_MODE = "PLAYLIST_MODE";

    /**
     * Bundle keys for the track info dialog state; LAST_BAD7_HTML carries lastTrackHtml and
     * GETTING_TRACK_INFO carries the pending item as a Parcelable.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle keys for each text section of the info dialog plus its scroll offset, so a recreated
     * dialog shows the same content at the same place.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh action: whether its spinner should start once the menu exists,
     * whether the action is kept at all, and whether the playlist is expandable.
     */
    private static final String START_PROGRESS_WHEN_ACTION_ITEM_READY = "StartProgressWhenActionReady";
    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * CACHE_PREFS_NAME is what the cache service is asked to load on connect; PLAYLIST_PREFS_NAME
     * is the file name every load, save and expand intent passes to the playlist manager.
     */
    protected final static String CACHE_PREFS_NAME = "Audio145641_cache.dat";
    protected final static String PLAYLIST_PREFS_NAME = "Audio145641_playlist.json";

    /**
     * Playlist id given to PlaylistExpander in both onCreate and expandPlaylist, so lists built
     * either way share one id for isSamePlaylist checks.
     */
    protected final static String PLAYLIST_PATH = "Audio145641/playlist_609321_616728_145641";

    /**
     * Each code serves as the runtime permission request code and as the selector of ringtone type
     * when the permission result arrives.
     */
    final static int REQUEST_CODE_RINGTONE = 1;
    final static int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    final static int REQUEST_CODE_ALARM_SOUND = 3;

    /**
     * Activity result code for the system write-settings screen opened by
     * requestWriteSettingsPermission; onActivityResult continues the chain on it.
     */
    static final int REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu group ids.
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Each menu entry is added with its group id and with the list position as its item id, which
     * onContextItemSelected reads back; only the ringtone, notification, alarm, share and info
     * groups are added by onCreatePlaylistItemContextMenu.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_INFO = 6;
    private static final int CONTEXT_GROUP_CACHE = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_NOW = 14;
    private static final int CONTEXT_GROUP_PLAY_NEXT = 15;
    private static final int CONTEXT_GROUP_PAUSE_AT_START = 16;
    private static final int CONTEXT_GROUP_STOP_AT_START = 17;
    private static final int CONTEXT_GROUP_RESTART = 18;
    private static final int CONTEXT_GROUP_REMOVE_CACHED_FILE = 19;

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether up
     * navigation has somewhere to go.
     */
    private static MivorioActivity.ParentNavigator navigationHelper = new MivorioActivity.ParentNavigator();

    private static boolean firstLaunch = true;

    /**
     * -1 means not yet resolved; onCreate fills it from AppResources and the share fallbacks use
     * it to put the app name in the text.
     */
    int appNameRes = -1;

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted as the controls' background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved in
     * the bundle and compared to the no_track string by the service receiver.
     */
    private String statusText;

    /**
     * Local playlist; onServiceConnected may replace it with the service's own instance when both
     * are the same playlist, after which changes through either reference are shared.
     */
    private Playlist playlist;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called. Together they stop onStart and playTrack from binding twice and tell
     * onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder's serviceReference on connect; null until then and again after
     * onDestroy, so every use checks it.
     */
    private AudioService audioService;

    /**
     * When the cache service is not bound, cache actions fall back to starting AudioCacheService
     * with an intent instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Canceled and dropped in onStop so a background pass never outlives the visible screen.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * View inflated once in onCreateDialog and filled in onPrepareDialog from the trackInfo*
     * fields, which survive recreation through the bundle.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way, and onCreate treats a
     * restored value as the info dialog still being active.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; canceled when the spinner dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from any thread visible to the main thread; hasNewTrackHtml compares
     * a stream uri against it to decide whether a fresh fetch is needed.
     */
    volatile String lastTrackHtml;

    /**
     * Whether the track arrays must be expanded through the playlist manager; it picks the load
     * path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state; whichever of refreshList or onServiceConnected
     * first sees both a playlist and the service may start track 0 and then clears it.
     */
    private boolean firstStart;
    /**
     * Set when a configuration change retains the instance, cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Set up in onCreate before any playlist is built; refreshList, playTrack and the receivers
     * read the adapter through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Carry the ringtone request across the permission dialogs and the settings screen, since the
     * system results bring back only a request code; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when the item is
     * removed; the spinner is shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that arrived before the menu existed;
     * onCreateOptionsMenu honours it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Each receiver is registered in onStart only when its field is null and unregistered and
     * nulled in onStop, so there is at most one registration of each.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * One Toast is reused by showToast so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Flipped on each blink tick; the next tick shows the time label when true and hides it when
     * false.
     */
    private boolean blinkVisible = false;

    /**
     * Looked up lazily; titleView is nulled in playTrack and onStop so that updateSeekBar reloads
     * the now-playing text.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar progressBar;

    /**
     * ARGB colors: 0xDF alpha (223 of 255, about 87% opaque) over white; applyTheme replaces both
     * before the controls are tinted.
     */
    private int mainTextColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;

    // Config options.
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate both adding the entries in onCreatePlaylistItemContextMenu and acting on
     * them in onContextItemSelected; all start true.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true the share item is forced into the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;

    /**
     * True while the info dialog is up; set by showTrackInfo, cleared by the dialog's OK and
     * cancel, and restored from the bundle.
     */
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheStore;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * no matter which thread posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at creation, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds share text as "title (artist, album, year) uri" with absent parts dropped; e.g. title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The result is always
     * passed through the listening_to format, even when the description is empty.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                desc = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part appears only when at least one of artist, album or year
                // is non-empty; the branches below add commas only between parts that exist.
                if(hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    if(hasArtist) {
                        desc += artist;
                        if(hasAlbum) {
                            desc += ", " + album;
                        }
                        if(hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        desc += album;
                        if(hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        desc += year;
                    }

                    desc += ")";
                }

                // Here desc already holds the title, so the separating space is always added
                // before the uri.
                if(item.hasShareableUrl()) {
                    if(desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
            else if(item.uri != null && item.uri.length() > 0) {
                desc = item.uri;
            }
        }

        String text = getString(R.string.listening_to, desc);

        return text;
    }

    /**
     * Stores the request, then either asks for storage permission or, if already granted, sets the
     * sound right away. A request made here completes in onRequestPermissionsResult, which reads
     * pendingPosition because the system result carries only the code.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Granted permission skips all dialogs and falls to the direct path below.
        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code rather than the parameter because the
                                // listener runs later, after the dialog is answered.
                                ActivityCompat.requestPermissions(Audio145641.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // First request, or the user chose not to be asked again; the system decides
                // whether its dialog appears.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
        else {
            // Codes other than the three ringtone codes do nothing here but still clear the
            // pending pair.
            switch(requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Actions the playlist manager service is started with; results come back as the broadcasts
     * filtered in onStart.
     */
    protected final static String PLAYLIST_MANAGER_LOAD_ACTION = "com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.action.LOAD";
    protected final static String PLAYLIST_MANAGER_SAVE_ACTION = "com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.action.SAVE";
    protected final static String PLAYLIST_MANAGER_EXPAND_ACTION = "com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.action.EXPAND";

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit along;
     * onCreate passes 0 while track info is being shown or restored and a day otherwise, and
     * onRestart passes a day. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the
     * latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent(Audio145641.PLAYLIST_MANAGER_LOAD_ACTION, null, this, Audio145641_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", PLAYLIST_PREFS_NAME);
        loadIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Ends a track info fetch: the task and pending item are dropped at once, then the dialog work
     * is posted to the main-thread handler so it can be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        Audio145641.this.trackInfoTask = null;
        Audio145641.this.pendingTrackItem = null;
        if(Audio145641.this.handler != null) {
            Audio145641.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed rather than dismissed so the next showDialog builds
                    // it again and onPrepareDialog starts a new fetch.
                    Audio145641.this.removeDialog(Audio145641.DIALOG_GET_TRACK_INFO);
                    // A null result or the empty instance both mean no stream metadata, leaving
                    // only the item's own title.
                    if(result != null && result != ShoutcastInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        // The current song goes after a blank line, e.g. "Radio One" and "Hello"
                        // give "Radio One", an empty line, then "Hello".
                        if(result.getSongTitle().length() > 0) {
                            Audio145641.this.trackInfoTitle = item.title + line + line + result.getSongTitle();
                        }
                        else {
                            Audio145641.this.trackInfoTitle = item.title;
                        }

                        // Five lines: online when serverStatus is non-zero, offline otherwise;
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each through its format string.
                        Audio145641.this.trackInfoShoutcast = (result.serverStatus != 0 ? Audio145641.this.getString(R.string.metadata_status_online) : Audio145641.this.getString(R.string.metadata_status_offline)) + line + Audio145641.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line + Audio145641.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + line + Audio145641.this.getString(R.string.metadata_max_listeners, result.maxListeners) + line + Audio145641.this.getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        Audio145641.this.trackInfoTitle = item.title;
                        Audio145641.this.trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    Audio145641.this.trackInfoArtist = "";
                    Audio145641.this.trackInfoAlbum = "";
                    Audio145641.this.trackInfoYear = "";
                    Audio145641.this.trackInfoDescription = item.description;
                    // A new result always starts at the top of the description.
                    Audio145641.this.trackInfoScrollY = 0;
                    Audio145641.this.showingTrackInfo = true;
                    Audio145641.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: secondary color with the plain icon for sequential or unknown
     * modes, main color for shuffle.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryTextColor, Mode.SRC_IN);
                    break;
                // Only the tint changes here; the drawable already on the button is kept.
                case SHUFFLE:
                    iv.setColorFilter(mainTextColor, Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryTextColor, Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist, to the indicator
     * and to the stored preference. Menu callers pass a null message and get no toast; the button
     * passes one.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastMessage) {
        Playlist serviceList = null;
        if(playlist != null) {
            playlist.playlistOrder = shuffleMode;
            // Switching to shuffle reorders right away; switching back only changes the order
            // flag.
            if(shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if(audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if(serviceList != null) {
            serviceList.playlistOrder = shuffleMode;
            // The service list is reshuffled only when there is no local playlist or hasSameOrder
            // reports the two orders differ.
            if(shuffleMode == Playlist.PlaylistOrder.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        // The preference is written with commit, which blocks until stored, so getShuffleMode read
        // straight afterwards sees the new value.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(PLAYLIST_EXTRA_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the repeat button: ONE_TRACK gets its own icon, ALL_TRACKS and ONE_TRACK use the main
     * color, OFF and unknown modes the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if(iv != null) {
            switch(repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryTextColor, Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(mainTextColor, Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    iv.setColorFilter(mainTextColor, Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryTextColor, Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: service first through its setter, then the local field,
     * indicator, preference and optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(REPEAT_EXTRA_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, so it must switch on the button it is given; back or
     * tapping outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playback is running and the
     * service holds this screen's playlist, so another playlist playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean running = playing && this.isServicePlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if(running) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(running) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null, so a missing uri never starts a fetch; true for any value different from
     * lastTrackHtml, including the first one.
     */
    private boolean hasNewTrackHtml(String trackHtml) {
        return trackHtml != null && !trackHtml.equals(lastTrackHtml);
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen; on return
     * onActivityResult continues with requestStoragePermission if the grant was given.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data uri points the settings screen at this app's own package entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev616728.app609321"));
                        Audio145641.this.startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        this.showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast is created once and its text
     * replaced.
     */
    private void showToast(String toastMessage) {
        if(toastMessage != null && toastMessage.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Recolors the controls; textColor -1 means derive the main color from the toolbar theme, any
     * other value is used as is. The secondary color starts equal to the main one and is replaced
     * by the theme's secondary text color when a toolbar theme exists.
     */
    private void applyTheme(int textColor) {
        // If there is no toolbar theme either, mainTextColor keeps its previous value.
        if(textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                mainTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            mainTextColor = textColor;
        }

        secondaryTextColor = mainTextColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            secondaryTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), mainTextColor);
        }

        // Play, pause, title, times, prev and next get the main color; shuffle and repeat start
        // secondary and are retinted by their update methods once the modes are known.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(mainTextColor, Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(mainTextColor, Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(mainTextColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(mainTextColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if(iv != null) {
            iv.setColorFilter(mainTextColor, Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if(iv != null) {
            iv.setColorFilter(mainTextColor, Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            iv.setColorFilter(secondaryTextColor, Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryTextColor, Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(mainTextColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the
     * position holds an item, that the item is not a live stream, and for ringtones that the
     * device has a phone; each failure shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem selectedItem = null;
            if(playlist != null) {
                if(playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if(selectedItem != null) {
                    // A live stream has no fixed file to install as a sound.
                    if(selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The work is handed to SetRingtoneService together with the asset folder,
                        // so assets inside a folder can be found; its result broadcasts reach
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev616728.app609321.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev616728.app609321.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and writes the text; nothing happens if the layout has no such view.
     */
    private void setTotalTimeText(String totalTimeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Marks the position current locally, then, if both the adapter item and the service exist,
     * gives the service this playlist and starts playback of that index with a play intent.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            // This happens even without a service, so the list highlight can move while nothing
            // plays.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItemAt(position) : null;
        // Without a bound service nothing is started; the click only changed the current index.
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumePlayback(false);
            // startService delivers the play command even while the binding is still pending.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev616728.app609321.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces updateSeekBar to reload the now-playing title.
            titleView = null;
            // Binding here sets bindRequested first so onStart does not bind a second time; once
            // connected, onServiceConnected refreshes the seek bar.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, and callers pass
     * only the three types listed.
     */
    private String ringtoneTypeName(int type) {
        String typeName = "";
        switch(type) {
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
     * statusText is updated even when no title view exists, so the saved bundle and the receiver
     * comparisons still see the latest text.
     */
    private void setTitleText(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds an unexpanded playlist with this screen's id and saved modes, hands it to the
     * playlist manager through its static slot, and starts expansion from the four resource arrays
     * with saving afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio145641.PLAYLIST_MANAGER_EXPAND_ACTION, null, getApplicationContext(), Audio145641_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = Audio145641.PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Playlist unexpanded = builder.build();
        // The playlist travels through the manager's static slot, not the intent, so it must be
        // set before startService.
        Audio145641_PlaylistManager.setCurrentPlaylist(unexpanded);

        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID", R.array.Audio145641_track_files);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio145641_track_titles);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio145641_track_descriptions);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio145641_track_types);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", PLAYLIST_PREFS_NAME);
        // The manager is asked to write the expanded list to PLAYLIST_PREFS_NAME so a later load
        // can find it.
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver and hides it.
        this.showRefreshItem();
    }

    /**
     * Installs or updates the adapter, restores the saved scroll position, and on first start may
     * begin playback.
     */
    private void refreshList() {
        if(recyclerView != null) {
            // The adapter is created once and afterwards only given the new playlist, so list
            // state is not thrown away on reloads.
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio145641));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The list index comes from savePlaylistState; with nothing stored the list scrolls to
            // 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int index = prefs.getInt(KEY_LIST_INDEX, 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // First start rule: a stopped service plays track 0; a paused service plays track 0
            // only if it holds another playlist; a playing service is left alone. firstStart is
            // cleared either way.
            if(firstStart && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped()) {
                    playTrack(0);
                }
                else if(audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }

                this.firstStart = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException for
     * a stored name that is not a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode pref = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            pref = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_EXTRA_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // Reached only when no preferences object is returned; then the playlist, the service and
        // finally OFF are tried in turn.
        if(pref == null) {
            if(playlist != null) {
                pref = playlist.repeatMode;
            }
            else if(audioService != null) {
                pref = audioService.getRepeatMode();
            }
            else {
                pref = Playlist.RepeatMode.OFF;
            }
        }

        return pref;
    }

    /**
     * Same as getRepeatMode for the shuffle order, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder pref = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            pref = Playlist.PlaylistOrder.valueOf(prefs.getString(PLAYLIST_EXTRA_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if(pref == null) {
            if(playlist != null) {
                pref = playlist.playlistOrder;
            }
            else if(audioService != null) {
                pref = audioService.getPlaylistOrder();
            }
            else {
                pref = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return pref;
    }

    /**
     * Records the first fully visible row and, when there is a playlist, its player state name and
     * current index; called from onPause and before a refresh.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is returned when no row is fully visible, e.g. an empty list; 0 is
            // stored instead so scrollToPosition gets a valid index.
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putInt(KEY_LIST_INDEX, index);
                    if(playlist != null) {
                        edit.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this screen, whatever the playback
     * state; false when either side is null.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isServicePlaylist = false;
        if(audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
        }

        return isServicePlaylist;
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so it is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Treated as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(tm != null) {
            int phoneType = tm.getPhoneType();
            if(phoneType == TelephonyManager.PHONE_TYPE_NONE){
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Shows the refresh progress by expanding the refresh action view; if the menu is not built
     * yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and always drops any deferred request, so a later
     * menu build does not restart the spinner.
     */
    private void hideRefreshItem() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and syncs it, the time labels, the title and the buttons with the
     * service; disabled unless the service holds this playlist.
     */
    private void updateSeekBar() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if(progressBar != null) {
            if(audioService != null && isServicePlayingPlaylist()) {
                progressBar.setEnabled(true);
                if(audioService.hasCurrentTrack()) {
                    // Max and progress use the same units as the service's position and duration,
                    // so the bar fills as the track plays.
                    progressBar.setMax(audioService.getDuration());
                    if(titleView == null) {
                        this.setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position yet; the bar and label fall back to
                    // zero and "0:00".
                    if(position != -1) {
                        progressBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }

                    // Starts the one-second polling loop of progressUpdater only while playing; it
                    // stops itself once playback stops.
                    if(audioService.isPlaying()) {
                        progressBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek, and only when the
                // service still holds this playlist; the label follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(Audio145641.this.isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            Audio145641.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Run last so the buttons match the state read above.
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the local playlist through the manager; the list goes through the manager's static
     * slot, which must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Audio145641.PLAYLIST_MANAGER_SAVE_ACTION, null, this, Audio145641_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", PLAYLIST_PREFS_NAME);
        Audio145641_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service already playing a different playlist returns early and is left untouched;
        // otherwise the service always ends up holding newPlaylist.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // If the service's list is the same object as the screen's current one, the index
                // and order already agree and only the state copy is needed.
                if(!servicePlaylist.equals(playlist)) {
                    // Only another instance of this same playlist gets its current track carried
                    // over.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if the item there in the new list is the one
                    // playing; otherwise the playing item is searched by identity, then by uri.
                    // E.g. service at index 3 playing "b.mp3" while the new list has it at 5 gives
                    // 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem target = audioService.getCurrentItem();
                        if(target != null) {
                            currentIndex = newPlaylist.indexOfItem(target);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(target.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves the new playlist's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's player state so the list shows the right play or pause
                // mark.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Connection to AudioService: stores the service, syncs the seek bar and blinking, reconciles
     * the playlists, handles first-start playback and refreshes the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the running service
            // instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service makes the elapsed time blink straight away.
            if(audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if(blinkTimer != null) {
                    blinkTimer.startBlinking();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist; the same playlist is adopted from
                // the service so both share one instance; a different playlist on the service is
                // left playing.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumePlayback(false);
                }
                else if(playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if(firstStart) {
                    // && binds tighter than ||: play track 0 when the service is stopped, or when
                    // it is paused and holds a different playlist.
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    firstStart = false;
                }
            }

            // Indicators come from the stored preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it asks the service to load the cache named by
     * CACHE_PREFS_NAME, and on disconnect cacheStore is dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache(CACHE_PREFS_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Each tick shows or hides the elapsed-time label and flips blinkVisible; callers that stop
     * blinking set the label visible again so it is never left hidden.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if(Audio145641.this.currentTimeView != null) {
                if(blinkVisible) {
                    Audio145641.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio145641.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = blinkVisible ? false : true;
            }
        }
    });

    /**
     * Polls the service once per second while playing, moving the bar and time label; it reposts
     * itself only while isPlaying is true, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(audioService != null && progressBar != null) {
                int position = audioService.getCurrentPosition();
                if(position != -1) {
                    progressBar.setProgress(position);
                    Audio145641.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    progressBar.setProgress(position);
                    Audio145641.this.setCurrentTimeText("0:00");
                }

                // Posting on the bar ties the loop to the view; onStop nulls progressBar, so a
                // later tick finds it null and stops.
                if(audioService.isPlaying()) {
                    progressBar.postDelayed(Audio145641.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Negative positions, such as NO_POSITION from a row being removed, are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if(position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds a row's context menu; each entry's item id is the row position, which
     * onContextItemSelected uses to find the track again. Invalid positions give an empty menu.
     */
    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row holds an item; otherwise the generic
                // title is used instead.
                menu.add(CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone entries also need a phone, matching the refusal in setAsRingtone.
            if(ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationMenuEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmMenuEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareMenuEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle result of runtime permission comeback
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A denied permission or an empty result (an interrupted request) does nothing; the
        // pending pair is cleared in every case afterwards.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clearing after the switch ends the request whether it was granted, denied or unrelated.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Back from the write-settings screen: with the grant and a pending request the chain moves on
     * to storage permission, which may set the sound at once; without the grant the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Both halves must be present; a pair cleared in the meantime ends the chain.
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestStoragePermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    // Leaving the settings screen without granting ends the request.
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }

                break;
        }

        // Every result still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio145641_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] stringArray = getResources().getStringArray(R.array.activity_000_classes);
        return stringArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked by the shared helper under the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id: play, pause and stop go to the service as
     * intents, prev and next step the service or the local list, and the shuffle and repeat
     * buttons toggle their modes.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            // Play gives the service this playlist first, so it resumes this list's current index
            // even if another list was playing.
            if(viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is sent when there is no playlist.
                    intent.putExtra("com.mivorio.dev616728.app609321.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev616728.app609321.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            }
            else {
                if(viewId == R.id.pause) {
                    if(audioService != null) {
                        this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                else {
                    if(viewId == R.id.stop) {
                        if(audioService != null) {
                            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    else {
                        // With the service on this playlist, prev and next are its commands;
                        // otherwise only the local current index moves and the list is redrawn,
                        // without starting playback.
                        if(viewId == R.id.prev) {
                            if(this.isServicePlayingPlaylist()) {
                                this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                            }
                            else if(playlist != null) {
                                playlist.moveToPrevious();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            if(viewId == R.id.next) {
                                if(this.isServicePlayingPlaylist()) {
                                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                                }
                                else if(playlist != null) {
                                    playlist.advance(Playlist.PlaylistAddMode.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                if(viewId == R.id.indicator_shuffle) {
                                    // Shuffle toggles between the two orders, reading the stored
                                    // mode rather than the playlist field.
                                    if(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    }
                                    else {
                                        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                }
                                else {
                                    if(viewId == R.id.indicator_repeat) {
                                        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                        // OFF, with a toast for each step.
                                        Playlist.RepeatMode current = getRepeatMode();
                                        switch(current) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a context menu choice; the item id is the row position set in
     * onCreatePlaylistItemContextMenu and the group id picks the action. Known groups report
     * handled; unknown groups and NO_POSITION go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Where settings may already be written, go straight to storage
                        // permission; otherwise write-settings comes first and its result
                        // continues the chain.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                        }
                    }

                    break;
                }
                case CONTEXT_GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                        }
                    }

                    break;
                }
                case CONTEXT_GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
                        }
                    }

                    break;
                }
                case CONTEXT_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        // Share text comes from describeItem; missing playlist or item shows an
                        // error toast instead of sending.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String desc = this.describeItem(selectedItem);
                                // Falls back to "listening to" the app name when the description
                                // is empty.
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppResources.getAppName(this, appNameRes));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }

                    break;
                }
                // Only the pending item is stored here; showing the spinner triggers
                // onPrepareDialog, which starts the fetch.
                case CONTEXT_GROUP_INFO: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            pendingTrackItem = infoItem;
                            this.showDialog(Audio145641.DIALOG_GET_TRACK_INFO);
                        }
                    }

                    break;
                }
                // Cache and download both require a downloadable, non-live item; cache asks for
                // autoplay (last argument true), download does not.
                case CONTEXT_GROUP_CACHE: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true);
                            } else {
                                // Unbound fallback: the same request goes as an intent, the
                                // autoplay extra matching the direct call.
                                Intent intent = new Intent("com.mivorio.dev616728.app609321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                case CONTEXT_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev616728.app609321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                // Cancelling needs the bound service; with no binding the choice is ignored.
                case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.uri);
                        }
                    }

                    break;
                }
                // Both play-now and play-next start the chosen track immediately.
                case CONTEXT_GROUP_PLAY_NOW: {
                    playTrack(position);
                    break;
                }
                case CONTEXT_GROUP_PLAY_NEXT: {
                    playTrack(position);
                    break;
                }
                // Acts only when the row is the service's current track in this same playlist;
                // otherwise nothing happens.
                case CONTEXT_GROUP_PAUSE_AT_START: {
                    if (audioService != null && playlist != null) {
                        boolean isServicePlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (isServicePlaylist && playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 0;
                            this.audioService.setResumePlayback(false);
                            this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;
                }
                case CONTEXT_GROUP_STOP_AT_START: {
                    if (audioService != null && playlist != null) {
                        boolean isServicePlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (isServicePlaylist && playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 0;
                            this.audioService.setResumePlayback(false);
                            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;
                }
                // For the playing row the service seeks to 0 and the cached position resets; for
                // any other row only the cached position resets, which needs the cache service.
                // The list redraws when either happened.
                case CONTEXT_GROUP_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean restart = false;
                        boolean isServicePlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (isServicePlaylist && playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 0;
                            this.audioService.setResumePlayback(false);
                            this.audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                            }
                            restart = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                            restart = true;
                        }

                        if (restart) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case CONTEXT_GROUP_REMOVE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem removeItem = playlist.getItem(position);
                        if (removeItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(removeItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev616728.app609321.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", removeItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                // Unknown groups return the base class result directly, skipping the handled flag
                // below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            handled = true;
        } else {
            // NO_POSITION means no row is attached to the item, so the base class decides.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up controls and list, restores dialog and refresh state from the bundle, then obtains
     * the playlist: directly from resources, through a load or expansion by the playlist manager,
     * or by waiting for one already running. Theme, volume stream, ad and rotation follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio145641_activity_title);

        // Inflate the music controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file instead of
            // taking one from the stub.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // These have to be done after the stub's inflated.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Also set when a fetch was pending, so a restored fetch counts as showing track info.
        boolean restoredShowingTrackInfo = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so it can skip relayout when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Kept at -1 only until the first creation resolves it.
        if (appNameRes == -1) {
            appNameRes = AppResources.getAppNameRes(this);
        }

        if (savedInstanceState != null) {
            // A restored pending item means the spinner dialog will be shown again and
            // onPrepareDialog will restart its fetch.
            showingTrackInfo = restoredShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastTrackHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A null value leaves the title view as the layout defines it.
            if (statusText != null) {
                this.setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_ITEM_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        }

        // Only a fresh creation may auto-start playback; a recreated screen keeps whatever the
        // service is doing.
        firstStart = savedInstanceState == null;
        // Starting new work only when the manager is idle avoids a second load racing one still
        // running.
        if (!Audio145641_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio145641_track_types, R.array.Audio145641_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Age limit 0 while track info is shown or restored, otherwise
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms); the result arrives at
                // PlaylistManagerReceiver.
                this.loadPlaylist(!showingTrackInfo && !restoredShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = Audio145641.PLAYLIST_PATH;
                builder = builder.loadFromResources(this, R.array.Audio145641_track_files, R.array.Audio145641_track_titles, R.array.Audio145641_track_descriptions, R.array.Audio145641_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playlistOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                this.refreshList();
            }
        } else {
            // When busy, a fresh start recomputes the flags that a recreation would restore; the
            // manager's result still reaches the receiver registered in onStart.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio145641_track_types, R.array.Audio145641_track_files);
            }

            // An expansion in progress shows the spinner, deferred until the menu exists if need
            // be.
            if (Audio145641_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyTheme to derive the text color from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Creates each dialog once for its id; the info dialog keeps its view in trackInfoView for
     * onPrepareDialog, and the spinner's cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag so a later save or recreation does not
                        // bring the dialog back.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and forgets the item; the dialog is
                // removed so the next request builds it fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Builds the options menu: promotes or removes share, and keeps refresh only when
     * needRefreshAction, starting a deferred spinner if one was asked for.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A showRefreshItem call made before the menu existed is carried out now that
            // refreshMenuItem is known.
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            // Nulling the field makes later show and hide calls do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar actions; items not marked handled also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String desc = "";
                // With a current service track the text uses the service's now-playing string and
                // the item's shareable uri; the no_track placeholder is not used as a title.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUrl()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem current = playlist.getCurrentItem();
                    desc = describeItem(current);
                }

                // The app name fallback covers both an idle service and a track with no text.
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppResources.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshList can restore it once
                // the expanded list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the base class also receives them after
            // the mode is applied.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            // Repeat items take effect only with a loaded playlist; without one they fall through
            // to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and player state are saved every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Runs before each showing: fills the info dialog from the trackInfo fields, or starts the
     * fetch behind the spinner for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String line;
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        line = trackInfoTitle;
                    } else {
                        String track = getString(R.string.track_has_no_title);
                        line = track;
                    }

                    title.setText(line);
                }

                // Each of artist, album, year, stream and description has a heading, a divider and
                // a text; all three are hidden together when the text is empty and shown with it
                // otherwise.
                View headingLine = trackInfoView.findViewById(R.id.artist_heading);
                View itemLine = trackInfoView.findViewById(R.id.artist_line);
                TextView item = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (itemLine != null) {
                        itemLine.setVisibility(View.VISIBLE);
                    }

                    if (item != null) {
                        item.setText(trackInfoArtist);
                        item.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (itemLine != null) {
                        itemLine.setVisibility(View.GONE);
                    }

                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                }

                headingLine = trackInfoView.findViewById(R.id.album_heading);
                itemLine = trackInfoView.findViewById(R.id.album_line);
                item = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (itemLine != null) {
                        itemLine.setVisibility(View.VISIBLE);
                    }

                    if (item != null) {
                        item.setText(trackInfoAlbum);
                        item.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (itemLine != null) {
                        itemLine.setVisibility(View.GONE);
                    }

                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                }

                headingLine = trackInfoView.findViewById(R.id.year_heading);
                itemLine = trackInfoView.findViewById(R.id.year_line);
                item = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (itemLine != null) {
                        itemLine.setVisibility(View.VISIBLE);
                    }

                    if (item != null) {
                        item.setText(trackInfoYear);
                        item.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (itemLine != null) {
                        itemLine.setVisibility(View.GONE);
                    }

                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                }

                headingLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                itemLine = trackInfoView.findViewById(R.id.shoutcast_line);
                item = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (itemLine != null) {
                        itemLine.setVisibility(View.VISIBLE);
                    }

                    if (item != null) {
                        item.setText(trackInfoShoutcast);
                        item.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (itemLine != null) {
                        itemLine.setVisibility(View.GONE);
                    }

                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                }

                headingLine = trackInfoView.findViewById(R.id.description_heading);
                itemLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (itemLine != null) {
                        itemLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // scrolling now would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (itemLine != null) {
                        itemLine.setVisibility(View.GONE);
                    }

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams fetch stream metadata; other items read their track tags, from the
            // assets or from the remote uri.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A uri equal to lastTrackHtml skips the network and shows the dialog with the
                    // empty result.
                    if (hasNewTrackHtml(item.uri)) {
                        pendingTrackItem = item;
                        Audio145641StreamInfoListener listener = new Audio145641StreamInfoListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio145641TrackInfoListener listener = new Audio145641TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String asset = item.uri;
                            String folder = playlist != null ? playlist.assetFolder : null;
                            // An asset inside a folder gets the folder prepended, e.g. folder
                            // "tracks" and uri "a.mp3" give "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                asset = folder + "/" + asset;
                            }

                            AssetFileDescriptor fileDescriptor = getAssets().openFd(asset);
                            assetTask.execute(fileDescriptor);
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the fetch and posts the failure
                            // handler instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio145641TrackInfoFailure(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // Showing the spinner without a pending item, e.g. after its state was lost, posts
                // the no-track failure.
                handler.post(new Audio145641NoTrackFailure(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.PlaylistOrder currentShuffle;
        MenuItem shuffleRoot = menu.findItem(R.id.shuffle_mode);
        if (shuffleRoot != null) {
            SubMenu sub = shuffleRoot.getSubMenu();

            if (sub != null) {
                currentShuffle = getShuffleMode();
                // Any order other than sequential checks the shuffle-on entry.
                MenuItem shuffleItem = sub.findItem(currentShuffle == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatRoot = menu.findItem(R.id.repeat_mode);
        if (repeatRoot != null) {
            SubMenu sub = repeatRoot.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode current = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (current) {
                    // default shares the OFF branch, so an unknown mode checks the off entry.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem serviceRepeatItem = sub.findItem(id);
                if (serviceRepeatItem != null) {
                    serviceRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning from the background rereads the playlist for expandable lists: an expanded-only
     * list is expanded again, a saved one is reloaded with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resumeAds();
            PlaylistStatus status = Audio145641_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the instance is retained across the configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch, dialog and refresh state plus the title, all of which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(LAST_BAD7_HTML, lastTrackHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // nothing is written under its key.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_ITEM_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService (unless a bind is already pending) and registers the three receivers,
     * then syncs the seek bar with whatever state the service has.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter ringtoneFilter;
        IntentFilter playlistFilter;
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // bindRequested is set before binding so a playTrack during the pending bind does not bind
        // again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev616728.app609321.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev616728.app609321.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service state, title, position, track and error broadcasts go to AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app609321.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev616728.app609321.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev616728.app609321.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev616728.app609321.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev616728.app609321.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                PrivateReceivers.register(this, audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            ringtoneFilter = new IntentFilter("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev616728.app609321.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                PrivateReceivers.register(this, setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            playlistFilter = new IntentFilter("com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                PrivateReceivers.register(this, playlistManagerReceiver, playlistFilter);
            }
        }

        // Before the connection completes audioService is null and the bar is just disabled;
        // onServiceConnected calls this again.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops
     * background work, unbinds and unregisters everything, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable &&
                !Audio145641_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding a bind that is still pending is covered by bindRequested; both flags are reset
        // so onStart binds anew.
        if (serviceBound || bindRequested) {
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes the next lookups find fresh views and stops progressUpdater at its
        // next tick.
        titleView = null;
        progressBar = null;
        // Also clears any deferred spinner request.
        this.hideRefreshItem();
    }

    /**
     * -1 for the primary color means no swatch color, leaving the controls' background alone; the
     * accent is passed on, where -1 means a theme-derived text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        this.applyTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling here.
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded lists replace the local one and are
     * synced to the service; not-loaded triggers expansion; an expansion error hides the spinner;
     * saved is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                // samePlaylist is false with no service, or when the service holds some other
                // playlist; a service with no playlist counts as same. It is computed before the
                // local list is replaced.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                // The loaded list takes over, with the stored modes rather than those saved in the
                // file.
                Playlist loadedPlaylist = Audio145641_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = order;
                    Audio145641.this.syncServicePlaylist(playlist);
                    Audio145641.this.refreshList();
                    Audio145641.this.updateShuffleIndicator(getShuffleMode());
                    Audio145641.this.updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right after being applied.
                    Audio145641.this.savePlaylist();
                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    Audio145641.this.updateSeekBar();
                    // A service paused on this playlist makes the time label blink again after the
                    // reload.
                    if(audioService != null && Audio145641.this.isServicePlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio145641.this.blinkTimer != null) {
                        Audio145641.this.blinkTimer.startBlinking();
                    }
                }
            }
            else {
                if("com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Nothing saved or too old, so the list is rebuilt from the resource arrays.
                    Audio145641.this.expandPlaylist();
                }
                else if("com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same steps as the loaded case, without saving or the seek bar sync, and the
                    // spinner is hidden even when no list came back.
                    boolean samePlaylist = true;
                    if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                        samePlaylist = false;
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.PlaylistOrder order = getShuffleMode();
                    Playlist loadedPlaylist = Audio145641_PlaylistManager.getCurrentPlaylist();
                    if(loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.playlistOrder = order;
                        Audio145641.this.syncServicePlaylist(playlist);
                        Audio145641.this.refreshList();
                        Audio145641.this.updateShuffleIndicator(getShuffleMode());
                        Audio145641.this.updateRepeatIndicator(getRepeatMode());
                        if(samePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                        }
                    }

                    Audio145641.this.hideRefreshItem();
                }
                else if(!"com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.mivorio.dev616728.app609321.Audio145641.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status extra is an enum name; valueOf throws for a name that is not a
                    // PlaylistStatus constant.
                    String stat = intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS");
                    if(stat != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(stat);
                        switch(status) {
                            case ERROR_EXPANDING:
                                Audio145641.this.hideRefreshItem();
                                break;
                            default:
                                break;
                        }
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
     * Reflects service broadcasts into the controls; each broadcast is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if("com.mivorio.dev616728.app609321.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.STATE");
                    // valueOf throws if the STATE extra is missing or not a PlayerState name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch(state) {
                        // Preparing shows pause, stops blinking and resets the position to zero
                        // before playback begins.
                        case Preparing:
                            if(audioService != null) {
                                Audio145641.this.setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if(blinkTimer != null && Audio145641.this.currentTimeView != null) {
                                blinkTimer.stopBlinking();
                                Audio145641.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(progressBar != null) {
                                progressBar.setProgress(0);
                            }

                            Audio145641.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position, shows play and blanks the title unless it
                        // already reads no_track.
                        case Stopped:
                            if(progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if(progressBar != null) {
                                progressBar.setProgress(0);
                            }

                            Audio145641.this.setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(blinkTimer != null && Audio145641.this.currentTimeView != null) {
                                blinkTimer.stopBlinking();
                                Audio145641.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                Audio145641.this.setTitleText("");
                            }

                            break;
                        // Playing goes through updateSeekBar, which also restarts the one-second
                        // polling loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinkTimer != null && Audio145641.this.currentTimeView != null) {
                                blinkTimer.stopBlinking();
                                Audio145641.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused keeps the position and blinks the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinkTimer != null) {
                                blinkTimer.startBlinking();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so the current track mark follows the
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.mivorio.dev616728.app609321.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio145641.this.progressBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev616728.app609321.extra.SEEK_POSITION", 0);
                        Audio145641.this.progressBar.setProgress(position);
                        Audio145641.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if("com.mivorio.dev616728.app609321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty title becomes the no_track string; a non-empty one is blanked while
                    // the service is stopped, unless the title already reads no_track.
                    String title = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.NOW_PLAYING_TEXT");
                    if(title != null && title.length() != 0) {
                        if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    else {
                        title = getString(R.string.no_track);
                    }

                    Audio145641.this.setTitleText(title);
                }
                else if(!"com.mivorio.dev616728.app609321.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev616728.app609321.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with their message; TRACK_CHANGED is not acted on.
                    String message = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.ERROR_MESSAGE");
                    if(message != null) {
                        Audio145641.this.setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the service, returning a
     * Boolean that tells onPostExecute whether to redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio145641 activity;

        @Override
        protected final Object doInBackground(Object... files) {
            // Without a playlist or cache service nothing is checked and false is returned.
            boolean updated = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // With keep-downloads off, every item marked downloaded is unmarked, even when its
                // file exists.
                boolean keepDownloads = CacheSettings.isKeepDownloadsEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // On another playlist no item counts as the service's current track.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem current = null;
                    if (samePlaylist) {
                        current = this.activity.audioService.getCurrentItem();
                    } else {
                        // The empty item matches no playlist entry, so sameTrack stays false for
                        // every row.
                        current = AudioItem.emptyItem();
                    }

                    int count = this.activity.playlist.size();
                    int i = 0;
                    // The loop checks cancellation on each item so onStop can end it early.
                    while (i < count && !this.isCancelled()) {
                        boolean sameTrack;
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            sameTrack = item.isSameItem(current);
                            // Items without a cache record skip the flag repairs but can still get
                            // the current-track status below.
                            if (this.activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only if keeping downloads is on
                                    // and the cached file exists, e.g. keep-downloads on and the
                                    // file deleted clears the flag.
                                    boolean fileExists = keepDownloads && this.activity.hasCachedFile(fromUri);
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items start downloading when
                                // downloadable and not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark left on a record that is not the
                                    // service's current track becomes STOPPED.
                                    if (!samePlaylist || !sameTrack) {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service changes nothing.
                            if (samePlaylist && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }

                        i++;
                    }
                } else {
                    // Without the service only the downloaded flags are repaired; play states are
                    // left as they are.
                    int count = this.activity.playlist.size();
                    int i = 0;
                    while (i < count && !this.isCancelled()) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (this.activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepDownloads && this.activity.hasCachedFile(fromUri);
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }

                        i++;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask signature returns Object; onPostExecute casts it
            // back.
            return new Boolean(updated);
        }

        @Override
        final protected void onCancelled() {
        }

        /**
         * Cancelled passes and passes with no changes leave the list as it is.
         */
        @Override
        final protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False with no cache service or an empty or null url; otherwise true when the cache service's
     * path for the url exists on disk.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getCacheFilePath(url)).exists();
    }
}
