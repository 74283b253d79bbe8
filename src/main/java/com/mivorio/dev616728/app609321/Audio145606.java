/*
 * Shows one fixed audio playlist in a RecyclerView above a play, pause, seek, shuffle and repeat
 * bar, and drives AudioService by binding to it and by sending it action intents through
 * startService. The Playlist is built straight from string-array resources, or, when those
 * resources make it expandable, it is loaded or expanded by Audio145606_PlaylistManager, which
 * answers with PLAYLIST_* broadcasts that PlaylistManagerReceiver adopts. Shuffle and repeat modes
 * are stored in a shared preferences file and copied into both the local Playlist and the
 * service's Playlist. Receivers and the player binding start in onStart and end in onStop. Most UI
 * updates first check isServicePlayingPlaylist, so a service busy with a different playlist leaves
 * this screen alone.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio145606 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {
    private static boolean sActive = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();
    /**
     * Starts at -1 as a "not resolved" marker; onCreate fills it from AppResources.getAppNameRes,
     * and the share actions use it to build a fallback text from the app name.
     */
    int appNameRes;
    private int toolbarColor;
    /**
     * Mirrors the last text written into the track title view. It is saved across recreation, and
     * the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it to the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set only when playerConnection connects and cleared in onDestroy, so nearly every caller
     * checks it for null before sending commands.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheConnection. Context-menu actions use it directly when present and fall
     * back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, so a scan that is still running cannot update the list
     * after the screen is hidden.
     */
    private CacheStateTask cacheStateTask;
    /**
     * The inflated body of dialog 2. onPrepareDialog fills its sections, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved with the instance state and
     * reapplied by a posted scrollTo once the description text is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched for the progress dialog (id 3). Non-null means a
     * fetch is pending, and it is saved as the "GettingTrackInfo" parcelable so a recreated screen
     * knows to reopen track info.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write from a background fetch is seen on the main thread.
     * canFetchTrackInfo refuses a live-stream metadata fetch whose URI equals this value.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation (no saved state). It asks for track 0 to be auto-played once
     * both the playlist and the bound service exist, and whichever of onServiceConnected or
     * setupPlaylistView gets there first clears it.
     */
    private boolean needsInitialRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that an expansion started before the options menu existed; onCreateOptionsMenu then
     * expands the refresh action view so the progress display appears late rather than not at all.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show track info. It is cleared by the dialog's OK and cancel
     * handlers and restored from saved state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStore cacheStore;
    /**
     * These view references are looked up lazily and reused. onStop nulls the seek bar and title
     * view so they are looked up again after the layout may have changed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A ringtone request that is waiting on dialogs or permission results. The type is 1, 2 or 3
     * for ringtone, notification or alarm (the context-menu group ids) and is also used as the
     * permission request code; the value is the playlist index. -1 in either field means nothing
     * is pending.
     */
    private int pendingRequestType;
    private int pendingRequestValue;
    private PlaybackMode playbackMode;
    private Toast toast;
    /**
     * iconColor paints active controls and text, and tintColor paints shuffle and repeat when they
     * are off. Both start at the same default and are replaced by applyColorScheme.
     */
    private int iconColor;
    private int tintColor;
    /**
     * audioBound is true once the service has connected. bindRequested stops a second bindService
     * while a connection is still pending. onStop unbinds when either is set.
     */
    private boolean audioBound;
    private boolean bindRequested;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Flips on each blink tick so the current-time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity.
     * showTrackInfo and the track-info failure paths use it to move dialog work onto that thread.
     */
    private final Handler handler;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinkController;
    private Runnable progressUpdater;

    /**
     * Sets the "nothing pending" markers (-1), the default STREAM playback mode, the enabled menu
     * flags and default colours, and builds the service connections and the runnables that the
     * rest of the class shares.
     */
    public Audio145606() {
        this.appNameRes = -1;
        this.pendingRequestType = -1;
        this.pendingRequestValue = -1;
        this.playbackMode = PlaybackMode.STREAM;
        this.toast = null;
        this.iconColor = 0xDFFFFFFF;
        this.tintColor = 0xDFFFFFFF;
        this.audioBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is expected to be a ServiceBinder; the service is taken from its
                // serviceReference.
                Audio145606.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio145606.this.audioBound = true;
                // Controls are refreshed before any playlist reconciliation so the seek bar
                // reflects the service at once. isServicePlayingPlaylist is rechecked inside
                // updatePlayerControls.
                Audio145606.this.updatePlayerControls();
                // A service that is already paused when the screen binds gets the blinking time
                // label straight away, because no Paused broadcast will arrive for a state that
                // already existed.
                if (Audio145606.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    Audio145606.this.startBlinking();
                }
                if (Audio145606.this.playlist != null && Audio145606.this.audioService != null) {
                    Playlist servicePlaylist = Audio145606.this.audioService.getPlaylist();
                    // If the service already holds a non-empty copy of this playlist, the activity
                    // adopts the service's instance so the current index and player state match.
                    // If the service holds nothing, or an empty list, it is given the local
                    // playlist. A different non-empty playlist is left untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio145606.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio145606.this.playlist = servicePlaylist;
                            Audio145606.this.audioService.playerType = 0;
                            Audio145606.this.audioService.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio145606.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio145606.this.audioService.setPlaylist(Audio145606.this.playlist);
                        Audio145606.this.audioService.playerType = 0;
                        Audio145606.this.audioService.setResumePlayback(false);
                    }
                    if (Audio145606.this.needsInitialRefresh) {
                        // Java precedence reads this as isStopped() || (isPaused() && !same). For
                        // example, a paused service on this same playlist keeps its position,
                        // while a stopped service, or one paused on another playlist, gets track
                        // 0.
                        if (Audio145606.this.audioService.isStopped() || Audio145606.this.audioService.isPaused()
                                && !Audio145606.this.playlist.isSamePlaylist(Audio145606.this.audioService.getPlaylist())) {
                            Audio145606.this.playTrackAt(0);
                        }
                        Audio145606.this.needsInitialRefresh = false;
                    }
                }
                // Shuffle and repeat icons are redrawn last because getShuffleMode and
                // getRepeatMode may fall back on the service when preferences are not available.
                Audio145606.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio145606.this.audioBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio145606.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio145606.this.cacheBound = true;
                // Asks the cache service for this screen's own cache file name as soon as the
                // connection is made.
                Audio145606.this.cacheService.requestCache("Audio145606_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio145606.this.cacheBound = false;
                // Dropping the store with the binding keeps any cache reads from going to a
                // service that has gone away.
                Audio145606.this.cacheStore = null;
            }
        };
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio145606.this.currentTimeView != null) {
                    if (Audio145606.this.blinkVisible) {
                        Audio145606.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio145606.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio145606.this.blinkVisible = !Audio145606.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio145606.this.audioService != null && Audio145606.this.seekBar != null) {
                    int position = Audio145606.this.audioService.getCurrentPosition();
                    // -1 is the service's "no position" value; the label falls back to 0:00
                    // instead of a formatted negative time.
                    if (position != -1) {
                        Audio145606.this.seekBar.setProgress(position);
                        Audio145606.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio145606.this.seekBar.setProgress(position);
                        Audio145606.this.setCurrentTimeText("0:00");
                    }
                    if (Audio145606.this.audioService.isPlaying()) {
                        Audio145606.this.seekBar.postDelayed(Audio145606.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share sentence for one item. The title comes first, then whichever of artist,
     * album and year are non-empty in parentheses, then the URI when the item has a shareable URL.
     * The result is wrapped in the listening_to string. Example: title "Song", artist "A", empty
     * album, year "1999" gives "Song (A, 1999)". Without a title the bare URI is used, and with
     * neither the format gets an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists, so a title-only
                // item stays as the plain title.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. The request is stored first
     * so permission callbacks can finish it. When the permission is missing, either a rationale
     * dialog is shown or the system request is made straight away, with requestType as the request
     * code that onRequestPermissionsResult maps back to a sound type. When granted, setAsSound
     * runs at once and the pending fields are reset.
     */
    private void requestStorageThenSetRingtone(int requestType, int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestValue = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button goes on to the system permission request and keeps
                        // the pending fields. Negative, any other button, and cancel all discard
                        // the request by setting both fields to -1.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio145606.this.pendingRequestType = -1;
                                Audio145606.this.pendingRequestValue = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio145606.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio145606.this.pendingRequestType);
                                break;
                            default:
                                Audio145606.this.pendingRequestType = -1;
                                Audio145606.this.pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio145606.this.pendingRequestType = -1;
                        Audio145606.this.pendingRequestValue = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingRequestValue = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is passed on
     * as the manager's max-age extra; onCreate passes a day normally and 0 when track info is
     * being restored. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.action.LOAD", null,
                this, Audio145606_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", "Audio145606_playlist.json");
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Callback that receives fetched stream info. It clears the in-flight task and item right
     * away, then posts the dialog work to the handler so the progress dialog (3) is removed and
     * the info dialog (2) is shown on the handler's thread even when called from a background
     * fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio145606.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance,
                    // as passed when a fetch is skipped, counts as "no stream info".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // A non-empty stream song title is appended under the item title after a
                        // blank line; otherwise only the item title is shown.
                        if (info.getSongTitle().length() > 0) {
                            Audio145606.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Audio145606.this.trackInfoTitle = item.title;
                        }
                        // Builds a five-line status block: online or offline (serverStatus 0
                        // counts as offline), current and unique listeners, peak, maximum and
                        // bitrate, each separated by the platform line separator.
                        Audio145606.this.trackInfoShoutcast = new StringBuilder()
                                .append(info.serverStatus != 0
                                ? Audio145606.this.getString(R.string.metadata_status_online)
                                : Audio145606.this.getString(R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(Audio145606.this.getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners))
                                .append(lineSeparator)
                                .append(Audio145606.this.getString(R.string.metadata_peak_listeners,
                                info.peakListeners))
                                .append(lineSeparator)
                                .append(Audio145606.this.getString(R.string.metadata_max_listeners,
                                info.maxListeners))
                                .append(lineSeparator)
                                .append(Audio145606.this.getString(R.string.metadata_bitrate,
                                info.bitrate)).toString();
                    } else {
                        Audio145606.this.trackInfoTitle = item.title;
                        Audio145606.this.trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those sections are emptied;
                    // onPrepareDialog then hides them.
                    Audio145606.this.trackInfoArtist = "";
                    Audio145606.this.trackInfoAlbum = "";
                    Audio145606.this.trackInfoYear = "";
                    Audio145606.this.trackInfoDescription = item.description;
                    // A new info display always opens scrolled to the top.
                    Audio145606.this.trackInfoScrollY = 0;
                    Audio145606.this.showingTrackInfo = true;
                    Audio145606.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Shows shuffle in full iconColor when on and in the dimmer tintColor otherwise. The SHUFFLE
     * case keeps the drawable already set and only changes the filter.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle order to the local playlist and the service's playlist, redraws the icon,
     * stores the order name under PLAYLIST_MODE, and shows the message if one is given (menu
     * callers pass null and get no toast).
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (this.playlist != null) {
            this.playlist.playlistOrder = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistOrder = order;
            // The service list is reshuffled only when there is no local list or hasSameOrder says
            // the two differ. When the service already matches the local list that was just
            // shuffled, it is not shuffled a second time.
            if (order == Playlist.PlaylistOrder.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(order);
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev616728.app609321.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit() writes synchronously, so a getShuffleMode call right after this sees
                // the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in tintColor; ONE_TRACK switches to the repeat-one drawable
     * and ALL_TRACKS to the plain one, both ending with the iconColor filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, redraws the icon, stores the
     * mode name under REPEAT_MODE, and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev616728.app609321.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which switches on the button constant; the cancel
     * listener covers back-press and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces play only when the caller says playback is active and the service
     * is playing this screen's playlist. Otherwise play is shown, so another screen's playback
     * never displays a pause button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isServicePlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the file at the
     * service's cache path exists on disk.
     */
    private boolean isCacheFilePresent(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * Live-stream metadata is fetched unless this URI is the one recorded in lastBadHtml.
     */
    private boolean canFetchTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when the app cannot write system settings. It stores the
     * request, explains why, and on OK opens the system write-settings screen for this package
     * with request code 50; onActivityResult checks again and continues with the storage step.
     */
    private void requestWriteSettingsThenSetRingtone(int requestType, int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestValue = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio145606.this.pendingRequestType = -1;
                        Audio145606.this.pendingRequestValue = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev616728.app609321"));
                        Audio145606.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        Audio145606.this.pendingRequestType = -1;
                        Audio145606.this.pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio145606.this.pendingRequestType = -1;
                Audio145606.this.pendingRequestValue = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing its place. When the
     * service holds a different object for the same logical playlist, the service's current item
     * is located in the new list: its index is kept if that slot still holds the same item,
     * otherwise the item is searched, then its URI. Example: service at index 3 playing X, new
     * list has X at 5, so index 5 is selected. The player state is copied over and the service
     * gets the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.equals(this.playlist)) {
                    // A service playing some other playlist is left alone; this exits before
                    // setPlaylist so that playback is not replaced.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that could not be found (-1) is not applied, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves the control colours. With -1 the icon colour comes from the primary text colour of
     * the toolbar theme; otherwise the given colour is used. tintColor is the theme's secondary
     * text colour derived from iconColor, or iconColor itself when no toolbar theme is set. Every
     * control on the bar is then repainted.
     */
    private void applyColorScheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.iconColor = color;
        }
        this.tintColor = this.iconColor;
        int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.iconColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.iconColor);
        }
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.iconColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.iconColor);
        }
    }

    /**
     * Final step that starts SetRingtoneService for one playlist entry. It fails with a toast when
     * external storage is not mounted, there is no playlist, the index is out of range, the item
     * is a live stream, or a ringtone is requested on a device without telephony.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no fixed file to install, so they are refused for every
                    // sound type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist's asset folder to find the file,
                        // and the RingtoneManager type; its result is broadcast back as
                        // RINGTONE_SET or ERROR.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev616728.app609321.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev616728.app609321.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects index on the local playlist and, when the adapter has a row there and the service is
     * bound, gives the service this playlist and sends its play action with the track index.
     * Without a service, only the selection moves.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItemAt(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev616728.app609321.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updatePlayerControls look it up and refill it
            // from the service, since it only writes the title when that reference is null.
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.bindRequested = true;
                // If the connection has not come up yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the controls once it arrives.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Stores the text in statusText even when the view is missing, so it survives into saved state
     * and the next lookup.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist through the manager service. An empty playlist carrying the id,
     * source, current modes and owner class is placed in the manager's static slot, then an EXPAND
     * intent passes the four resource array ids and asks for a save afterwards. The refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio145606_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio145606/playlist_609321_616728_145606";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistOrder = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio145606_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio145606_track_files);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio145606_track_titles);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio145606_track_descriptions);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio145606_track_types);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", "Audio145606_playlist.json");
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenuItem();
    }

    /**
     * Creates the adapter on first use, or swaps in the new playlist, then scrolls to the row
     * saved by savePlaylistPosition (default 0). It also carries out the one-time auto-play when
     * the service is already bound, using the same stopped-or-paused-elsewhere rule as
     * onServiceConnected.
     */
    private void setupPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio145606));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsInitialRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
                this.needsInitialRefresh = false;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences with OFF as the default, so whenever preferences
     * exist the result comes from there. Playlist, then service, then OFF are used only when no
     * preferences object is returned. A stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev616728.app609321.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key with SEQUENTIAL as the default; the
     * playlist and service fall-backs apply only without a preferences object.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev616728.app609321.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            order = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.playlistOrder;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) in the activity's own
     * preferences, along with the playlist's player state and current index. setupPlaylistView
     * reads the row back when it scrolls.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check that gates most playback UI: the service is bound, a local playlist exists, and
     * the service's playlist is the same logical playlist.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M there is no per-app write-settings permission, so the settings step is
     * skipped.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            // The label is forced visible after stopping so a blink cannot leave the time hidden.
            this.blinkController.stopBlinking();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony. A missing TelephonyManager is treated
     * as having it, so the ringtone option stays available then.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. Without a menu yet, the request is
     * remembered in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the pending flag, so a
     * later menu creation does not show old progress.
     */
    private void hideRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar, times, title and play/pause state from the service. The bar is
     * enabled only when the service plays this playlist. With a current track it takes the
     * duration as max, shows position and total (0:00 for -1), and starts the one-second progress
     * loop while playing.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every refresh; only changes made by the user seek, and
                // the seek is sent to the service only when it is still playing this playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio145606.this.audioService != null) {
                            if (Audio145606.this.isServicePlayingPlaylist()) {
                                Audio145606.this.audioService.seekTo(progress);
                            }
                            Audio145606.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the current playlist into the manager's static slot, then asks it to write the JSON
     * file; the manager reads that slot, so the order of these two steps matters.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.action.SAVE", null,
                this, Audio145606_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", "Audio145606_playlist.json");
        Audio145606_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.startBlinking();
        }
    }

    /**
     * Redraws both mode icons from the stored preferences.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public final void onPlaylistItemClick(int index) {
        // Negative indexes, such as a missing adapter position, are ignored.
        if (index >= 0) {
            this.playTrackAt(index);
        }
    }

    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio145606_activity_title);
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
        // Passes the "material" key to the shared parentChecker.
        return Audio145606.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. If the permission is now granted
        // and a request is pending, the flow goes on to the storage step; otherwise the request is
        // discarded.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestValue != -1) {
                    this.requestStorageThenSetRingtone(this.pendingRequestType, this.pendingRequestValue);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the bar buttons. Play, pause and stop are sent to the service as action intents.
     * Previous and next go through the service only when it plays this playlist, otherwise they
     * just move the local selection. Shuffle toggles and repeat cycles through its modes with a
     * confirming toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first gives the service this screen's playlist, so pressing play here
                    // takes over from whatever the service was playing, starting at the local
                    // current index (0 without a playlist).
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev616728.app609321.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev616728.app609321.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // When the service is idle or busy elsewhere, previous and next only move the
                    // highlighted row; notifyDataSetChanged redraws it.
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.PlaylistAddMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // persisted and announced.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Setting a sound can need two permissions in order: first write-settings,
                        // then storage. When settings are already writable it goes straight to the
                        // storage step.
                        if (this.canWriteSettings()) {
                            this.requestStorageThenSetRingtone(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsThenSetRingtone(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageThenSetRingtone(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsThenSetRingtone(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageThenSetRingtone(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsThenSetRingtone(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                String text = this.buildNowPlayingText(selected);
                                // Falls back to a "listening to" line with the app name if the
                                // built text is empty.
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to,
                                        AppResources.getAppName(this, this.appNameRes)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            // Opening dialog 3 starts the fetch from onPrepareDialog, which reads
                            // trackInfoItem, so the item must be set before showDialog.
                            this.trackInfoItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        // Downloads are offered only for downloadable non-stream items. This group
                        // passes autoplay true, either directly to the bound cache service or as
                        // an intent extra.
                        if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev616728.app609321.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        // Same download path as the previous group with autoplay false; the early
                        // break skips the intent fallback once the bound service took the request.
                        if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selected.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev616728.app609321.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            this.cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrackAt(itemId);
                    break;
                case 15:
                    this.playTrackAt(itemId);
                    break;
                case 16:
                    // Pause is sent only when the chosen row is the current track of the service's
                    // copy of this playlist, so pausing from a different row does nothing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setResumePlayback(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setResumePlayback(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Rewinds the current track in the service and resets its stored cache
                        // position. For any other row only the cache position is reset, which
                        // needs the cache service; the list is redrawn whenever something changed.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 0;
                            this.audioService.setResumePlayback(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            if (this.cacheService != null) {
                                // Deletes through the bound cache service, or otherwise sends a
                                // DELETE intent with the URI.
                                this.cacheService.deleteCachedFile(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev616728.app609321.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", selected.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen in order: inflates the control bar into its stub, wires the buttons,
     * creates the list, restores saved state, then gets a playlist. If the manager is idle, an
     * expandable playlist is loaded asynchronously and a fixed one is built from resources and
     * shown at once; if it is busy, its answer is awaited. Finally it routes volume keys to media,
     * sets up the ad area, records rotation and applies colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio145606_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so later lookups of R.id.music_controls
            // find the control bar itself.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppResources.getAppNameRes(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Track info is considered in progress when the dialog was showing or a fetch item was
            // saved; restoringTrackInfo keeps that for the load decision below.
            boolean wasShowing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.trackInfoItem != null ? true : wasShowing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Only a fresh start auto-plays track 0; a recreation keeps whatever the service is doing.
        this.needsInitialRefresh = savedInstanceState == null;
        if (!Audio145606_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio145606_track_types,
                    R.array.Audio145606_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Loads with a one-day max age normally and with 0 when track info was being shown
                // or fetched.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio145606/playlist_609321_616728_145606";
                Playlist.PlaylistExpander resourceExpander = expander.loadFromResources(this, R.array.Audio145606_track_files,
                        R.array.Audio145606_track_titles,
                        R.array.Audio145606_track_descriptions,
                        R.array.Audio145606_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playlistOrder = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // While the manager is busy, a fresh start still has to work out whether the
                // playlist is expandable; a recreated screen already restored these flags.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio145606_track_types, R.array.Audio145606_track_files);
            }
            if (Audio145606_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenuItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        this.applyColorScheme(-1);
    }

    /**
     * Dialog 2 shows track info in a view that onPrepareDialog fills; OK and cancel both clear
     * showingTrackInfo so it is not reopened after recreation. Dialog 3 is a spinner whose cancel
     * aborts the running fetch and removes itself so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio145606.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio145606.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio145606.this.trackInfoTask != null) {
                            Audio145606.this.trackInfoTask.cancel(true);
                            Audio145606.this.trackInfoTask = null;
                            Audio145606.this.trackInfoItem = null;
                            Audio145606.this.removeDialog(3);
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
     * Inflates the list menu, pins the share action when enabled or removes it, and keeps the
     * refresh item only when the playlist can be refreshed, showing any progress that started
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshMenuItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Goes to the superclass overload that takes the inflater and a false flag, instead of the
        // plain onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any track-info fetch so its callback finds no task, and drops the service reference;
     * the binding itself ends in onStop.
     */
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

    /**
     * Share uses the service's now-playing text and shareable URL when the service has a track,
     * else the local current item, and finally an app-name line. Shuffle items return false so the
     * superclass sees them too; repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // The no_track placeholder is left out, so sharing while nothing plays falls
                // through to the URL or the app-name text.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppResources.getAppName(this, this.appNameRes))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so the rebuilt list can reopen at the same place.
                this.savePlaylistPosition();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the screen leaves the foreground.
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it fills each section (title, artist, album, year, stream status, description)
     * and hides a section's heading, divider and text when its value is empty. For dialog 3 it
     * starts the fetch matching the item: stream metadata, an asset file, or a remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title is shown with a placeholder string instead of an empty
                    // heading.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio145606.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams use stream metadata unless the URI was recorded as bad; then an
                // empty ShoutcastInfo is shown at once so the dialog still opens with the title.
                if (item.trackType.isLiveStream()) {
                    if (this.canFetchTrackInfo(item.uri)) {
                        this.trackInfoItem = item;
                        Audio145606StreamInfoListener listener = new Audio145606StreamInfoListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    Audio145606TrackInfoListener listener = new Audio145606TrackInfoListener(this, item);
                    // Bundled assets are read through a file descriptor at folder/uri, or the bare
                    // URI when the playlist has no folder.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.assetFolder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(this.getAssets().openFd(path));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // failure runnable is posted instead of leaving the spinner up.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio145606TrackInfoFailure(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, a no-track failure runnable is posted.
                this.handler.post(new Audio145606NoTrackFailure(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes before the menu is
     * shown, so the radio state follows changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the pending types passed as codes in
        // requestStorageThenSetRingtone, so each maps to one sound type; the index comes from
        // pendingRequestValue, and the pending state is cleared whatever the result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestValue = -1;
    }

    /**
     * After returning from the background an expandable playlist is refreshed from the manager's
     * stored status: an expanded list is expanded again, a saved one is reloaded with a one-day
     * max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resumeAds();
            PlaylistStatus status = Audio145606_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info text, the in-progress fetch item, the refresh flags and the title text.
     * The dialog's current scroll offset is read first so the dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the playback mode, binds to AudioService once (guarded by both flags), registers the
     * player, ringtone and playlist-manager receivers if missing, then refreshes the controls from
     * whatever service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.mivorio.dev616728.app609321.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev616728.app609321.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app609321.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev616728.app609321.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev616728.app609321.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev616728.app609321.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev616728.app609321.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                PrivateReceivers.register(this, this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev616728.app609321.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                PrivateReceivers.register(this, this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                PrivateReceivers.register(this, this.playlistManagerReceiver, filter);
            }
        }
        this.updatePlayerControls();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache scan is cancelled, the player is unbound, the three receivers are
     * removed, cached views are dropped and the refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio145606_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        if (this.audioBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenuItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background colour, so the bar keeps its current background;
        // the foreground colour is always passed on, and applyColorScheme handles -1 itself.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorScheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev616728.app609321.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers. Loaded and expanded lists become the local
         * playlist with the persisted modes, are synced to the service and shown; a missing saved
         * list triggers an expansion; an expansion error hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list directly only when it is bound and holds no
                // playlist or this same playlist; a service playing another playlist keeps it.
                if (Audio145606.this.audioService == null
                        || Audio145606.this.audioService.getPlaylist() != null
                        && !Audio145606.this.audioService.getPlaylist().isSamePlaylist(Audio145606.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio145606.this.getRepeatMode();
                Playlist.PlaylistOrder order = Audio145606.this.getShuffleMode();
                Playlist loaded = Audio145606_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio145606.this.playlist = loaded;
                    Audio145606.this.playlist.repeatMode = repeatMode;
                    Audio145606.this.playlist.playlistOrder = order;
                    Audio145606.this.syncServicePlaylist(Audio145606.this.playlist);
                    Audio145606.this.setupPlaylistView();
                    Audio145606.this.updateModeIcons();
                    // A freshly loaded list is written back at once through the manager.
                    Audio145606.this.savePlaylistFile();
                    if (updateService) {
                        Audio145606.this.audioService.setPlaylist(Audio145606.this.playlist);
                        Audio145606.this.audioService.playerType = 0;
                    }
                    Audio145606.this.updatePlayerControls();
                    // If the service is paused on this playlist the time label starts blinking,
                    // matching onServiceConnected.
                    if (Audio145606.this.audioService != null && Audio145606.this.isServicePlayingPlaylist()
                            && Audio145606.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio145606.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio145606.this.expandPlaylist();
            } else if ("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio145606.this.audioService == null
                        || Audio145606.this.audioService.getPlaylist() != null
                        && !Audio145606.this.audioService.getPlaylist().isSamePlaylist(Audio145606.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio145606.this.getRepeatMode();
                Playlist.PlaylistOrder order = Audio145606.this.getShuffleMode();
                Playlist expanded = Audio145606_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio145606.this.playlist = expanded;
                    Audio145606.this.playlist.repeatMode = repeatMode;
                    Audio145606.this.playlist.playlistOrder = order;
                    Audio145606.this.syncServicePlaylist(Audio145606.this.playlist);
                    Audio145606.this.setupPlaylistView();
                    Audio145606.this.updateModeIcons();
                    if (updateService) {
                        Audio145606.this.audioService.setPlaylist(Audio145606.this.playlist);
                        Audio145606.this.audioService.playerType = 0;
                    }
                }
                // Progress is hidden whether or not the manager had a playlist to give.
                Audio145606.this.hideRefreshMenuItem();
            } else if (!"com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The manager reports the failing step by PlaylistStatus name; only an expansion
                // error needs action, ending the refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio145606.this.hideRefreshMenuItem();
                            break;
                        default:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies AudioService broadcasts to the bar, but only while the service plays this
         * screen's playlist. State changes set the title, play/pause buttons, blinking and seek
         * bar and redraw the list rows. Position changes move the seek bar, text changes update
         * the title, and errors replace the title with the message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio145606.this.isServicePlayingPlaylist()) {
                if ("com.mivorio.dev616728.app609321.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.STATE");
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing shows the pause button early, resets position to 0:00 and
                        // takes the new track's title from the service.
                        case Preparing:
                            if (Audio145606.this.audioService != null) {
                                Audio145606.this.setTrackTitleText(Audio145606.this.audioService.getNowPlayingText());
                            }
                            Audio145606.this.updatePlayPauseButtons(true);
                            Audio145606.this.stopBlinking();
                            if (Audio145606.this.seekBar != null) {
                                Audio145606.this.seekBar.setProgress(0);
                            }
                            Audio145606.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio145606.this.resetSeekBar();
                            Audio145606.this.updatePlayPauseButtons(false);
                            Audio145606.this.stopBlinking();
                            // After a stop the title is blanked unless it already shows the
                            // no_track text.
                            if (Audio145606.this.statusText != null
                                    && !Audio145606.this.statusText.equals(Audio145606.this.getString(R.string.no_track))) {
                                Audio145606.this.setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            Audio145606.this.updatePlayerControls();
                            Audio145606.this.updatePlayPauseButtons(true);
                            Audio145606.this.stopBlinking();
                            break;
                        // Paused keeps the position but blinks the time label and shows play.
                        case Paused:
                            Audio145606.this.updatePlayPauseButtons(false);
                            Audio145606.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row's playing or paused
                    // display follows the service.
                    RecyclerView.Adapter adapter = Audio145606.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev616728.app609321.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio145606.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev616728.app609321.extra.SEEK_POSITION", 0);
                        Audio145606.this.seekBar.setProgress(position);
                        Audio145606.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev616728.app609321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text that arrives after a
                    // stop is blanked unless the title already shows no_track, so late text does
                    // not reappear over a stopped player.
                    if (text != null && text.length() != 0) {
                        if (Audio145606.this.audioService != null
                                && Audio145606.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && Audio145606.this.statusText != null
                                && !Audio145606.this.statusText.equals(Audio145606.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio145606.this.getString(R.string.no_track);
                    }
                    Audio145606.this.setTrackTitleText(text);
                } else if (!"com.mivorio.dev616728.app609321.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev616728.app609321.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio145606.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with disk and playback
     * and returns whether any entry changed. It reads everything through activity, which has to be
     * set before execute, and stops early when cancelled.
     */
    final class CacheStateTask extends AsyncTask {
        Audio145606 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepDownloads = CacheSettings.isKeepDownloadsEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.emptyItem() is used as
                    // the comparison item, and samePlaylist also gates the status updates below.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem entry = this.activity.playlist.getItem(index);
                        if (entry != null) {
                            String uri = entry.uri;
                            boolean isCurrent = entry.isSameItem(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded flag is kept only when downloads are kept and the
                                // file is still on disk; otherwise it is cleared.
                                if (cacheItem.downloaded && !(keepDownloads && this.activity.isCacheFilePresent(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries that are downloadable and
                                // not live streams are started without autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (entry.isDownloadable() && !entry.trackType.isLiveStream()) {
                                        this.activity.cacheService.download(entry.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service, only the downloaded flags are checked
                    // against disk.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem entry = this.activity.playlist.getItem(index);
                        if (entry != null) {
                            String uri = entry.uri;
                            if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded
                                    && !(keepDownloads && this.activity.isCacheFilePresent(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled, so a
         * scan cancelled in onStop never touches the views.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
