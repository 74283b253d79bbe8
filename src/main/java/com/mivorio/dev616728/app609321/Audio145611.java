/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with play, pause, skip, seek, shuffle
 * and repeat controls, and drives playback through a bound AudioService and caching through
 * AudioCacheService. Loading, expanding and saving the playlist are handed to
 * Audio145611_PlaylistManager by intent, and the result comes back as a broadcast to
 * PlaylistManagerReceiver. That receiver adopts the new Playlist and reconciles it with whatever
 * the service is playing. Player state, position and now-playing text arrive through
 * AudioServiceReceiver, and a self-reposting runnable polls the position once a second while
 * playing. Shuffle and repeat modes live in SharedPreferences and are pushed to both the local and
 * the service playlists. Binding and receiver registration happen in onStart and are undone in
 * onStop, so every service-dependent path must tolerate a null audioService.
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

public class Audio145611 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener
{
	private static boolean enabledByDefault = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
	 * for the "material" key.
	 */
	private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();

	private int toolbarColor;
	private String statusText;
	/**
	 * True only when onCreate received no saved bundle. onServiceConnected and refreshList both
	 * check it, and whichever first runs with both a playlist and a bound service may auto-start
	 * track 0 and then clears it.
	 */
	private boolean initialLoad;
	private boolean retainingInstance;

	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService so a second onStart does not bind twice; it is not
	 * cleared on connect, so onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioReceiver;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and dropped in onStop so a background pass cannot post results to a stopped
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is restored
	 * from the bundle across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show the refresh spinner that arrived before the menu existed;
	 * onCreateOptionsMenu honours it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	private static final String PLAYLIST_FILENAME = "Audio145611_playlist.json";
	/**
	 * One day, passed to the playlist manager as the maximum age of a saved playlist file before a
	 * reload.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	private Playlist playlist;

	private static final String STORE_FILENAME = "Audio145611_cache.dat";
	private CacheStore cacheStore;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode streamingMode = PlaybackMode.STREAM;

	// For ringtone permissions.
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * The values 1 to 3 serve both as the pendingRequestType for a sound type and as the runtime
	 * permission request code, so onRequestPermissionsResult can tell which sound to set from the
	 * code alone.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Both hold -1 when no sound request is pending; every success, refusal or cancel path resets
	 * them together.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Flipped on every blink tick; the value before the flip decides whether the time text is
	 * shown or hidden.
	 */
	private boolean blinkVisible = false;

	// Used for rare status messages.
	private Toast toast = null;

	// For getting track info.
	AudioItem pendingTrackItem;
	/**
	 * The item whose info is being fetched and the running fetch task. Dialog 3's cancel,
	 * showTrackInfo and onDestroy clear them; the item alone is saved in the bundle so a recreated
	 * activity knows a fetch was under way.
	 */
	TrackInfoTask pendingTrackTask;

	/**
	 * Named preferences file holding shuffle and repeat modes; list position, player state and
	 * current track go instead to the activity's own getPreferences file.
	 */
	private static final String SHARED_PREF_FILENAME = "com.mivorio.dev616728.app609321.AudioActivity";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String SHARED_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String SHARED_PREF_REPEAT_MODE = "REPEAT_MODE";

	// Music controls.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private final Handler handler = new Handler();
	private static final int PROGRESS_UPDATE_FREQ = 1000;

	private boolean shareActionEnabled = true;
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;

	/**
	 * Default tint for controls until applyColorTheme replaces it from the toolbar theme or the
	 * swatch colour.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;

	/**
	 * Keys for state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Contents of track info dialog 2, kept as fields so they survive recreation through the
	 * bundle and can be refilled in onPrepareDialog.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	// -1 until the default is looked up in onCreate.
	int fallbackNameRes = -1;

	private int lastRotation = -1;

	/**
	 * Volatile so a write from a background thread is seen by the UI thread. isDifferentFromLast
	 * compares a live stream's uri against it before deciding to fetch metadata again.
	 */
	volatile String lastBad7Html;

	/**
	 * On connect, keeps the service, prepares the seek bar, resumes blinking if paused, and
	 * reconciles playlists. When the service already holds a non-empty playlist that matches ours,
	 * ours is replaced by the service's instance so both share one current index and state;
	 * otherwise ours is handed to the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			setupSeekBar();
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's object rather than copying keeps later
						// setCurrentIndex and shuffle calls visible to playback without another
						// handover.
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Reached when the service has no playlist or an empty one, so the service
					// starts following this screen's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setResumePlayback(false);
				}

				// Example: on a fresh launch with the service stopped, or paused on a different
				// playlist, track 0 starts; if the service is paused on this same playlist,
				// nothing is started and the paused state is kept.
				if (initialLoad)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(0);
					initialLoad = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Once bound, asks the cache service to load the cache store for STORE_FILENAME; disconnection
	 * drops both the flag and cacheStore.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.requestCache(STORE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Each tick calls updateBlinkCursor, which toggles the current-time text so it blinks while
	 * playback is paused.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			updateBlinkCursor();
		}
	});

	/**
	 * Polls the service position into the seek bar and time text, then reposts itself one second
	 * later only while the service reports playing, so pausing or stopping ends the loop on its
	 * own.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 is still written to the seek bar, but the label shows 0:00
					// instead of a formatted time.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_FREQ);
					}
				}
			}
		}
	};

	/**
	 * Maps a RingtoneManager type to its user-facing label; any type other than notification,
	 * ringtone or alarm throws IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * False whenever the service is unbound or no playlist is loaded; otherwise true when the
	 * service's playlist is the same logical playlist as ours.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (audioService != null && playlist != null)
			return playlist.isSamePlaylist(audioService.getPlaylist());

		return false;
	}

	/**
	 * Before Android M the write-settings permission is granted at install time, so no runtime
	 * check is needed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means the device has
	 * no phone radio. The result hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Records the pending request, then asks for confirmation before opening the system
	 * write-settings screen; the answer comes back through onActivityResult with
	 * REQUEST_WRITE_SETTINGS_PERMISSION. Declining or cancelling the dialog clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev616728.app609321"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One click listener serves both buttons, so it must switch on the which argument to tell OK
	 * from Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	/**
	 * The request code equals the sound type constant, so a granted result sets that kind of sound
	 * for pendingTrackIndex. The pending fields are read before the reset at the end, which runs
	 * for granted, denied and unknown codes alike.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case PERMISSION_REQUEST_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case PERMISSION_REQUEST_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The settings screen's result code is ignored; permission is re-checked directly, and when
	 * granted the pending request moves on to the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 &&
						pendingTrackIndex != -1)
				{
					applySoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of setting a sound. Without storage permission it either explains and then asks,
	 * or asks straight away, using the sound type as request code; with permission it sets the
	 * sound immediately and clears the pending request.
	 */
	private void applySoundWithPermission(int type, int position)
	{
		// Save the request so it can be retried after the permission result.
		pendingRequestType = type;
		pendingTrackIndex = position;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permission) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestType still equals the type passed in, so
										// the result maps back to the right sound.
										ActivityCompat.requestPermissions(Audio145611.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestType);
										break;

									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else
		{
			// Permission has already been granted.
			switch (type)
			{
				case PERMISSION_REQUEST_RINGTONE: // Ringtone.
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_NOTIFICATION: // Notification.
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_ALARM: // Alarm.
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and error actions and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev616728.app609321.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, the index is valid, the item is not a live
	 * stream, and a ringtone is requested only on a phone. Each failure shows a long toast;
	 * success passes the item, asset folder and type to SetRingtoneService.
	 */
	private void setRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String typeString = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);

			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					String typeString = getSoundTypeName(type);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev616728.app609321.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev616728.app609321.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Points the service at the given playlist, keeping the current track where
	 * the two playlists can be matched.
	 */
	private void syncServicePlaylist(Playlist loaded)
	{
		// Without a bound service or a loaded playlist the call does nothing.
		if (audioService != null && loaded != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service already holds an object equal to our current playlist, index
				// matching is skipped and only the player state is copied.
				if (!servicePlaylist.equals(playlist))
				{
					// Returning here leaves the service untouched, so it keeps playing its other
					// playlist.
					if (!servicePlaylist.isSamePlaylist(loaded))
					{
						// The playlists cannot be reconciled.
						return;
					}

					// Example: the service is on index 3 but loaded's item 3 is a different track
					// after a reorder, so the service's current item is looked up in loaded, first
					// by all properties, then by uri; found at index 5, loaded's current index
					// becomes 5.
					int current = servicePlaylist.getCurrentIndex();
					if (current == -1 || !AudioItem.areSame(loaded.getItem(current), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							current = loaded.indexOfItem(item);
							if (current == -1)
							{
								// Not found by comparing all properties. Try URI only.
								current = loaded.indexOfUri(item.uri);
							}
						}
						else
						{
							current = -1;
						}
					}
					// An index that is still -1 or out of range leaves loaded's own current index
					// unchanged.
					if (loaded.isValidIndex(current))
						loaded.setCurrentIndex(current);
				}
				// Copied whenever the service has a playlist, so a paused service keeps showing as
				// paused after the swap.
				loaded.playerState = audioService.getPlayerState();
			}

			// Also reached when the service had no playlist at all, handing it the loaded one.
			audioService.setPlaylist(loaded);
			audioService.playerType = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The loaded playlist is picked up from the manager's static holder, not from the
			// intent.
			if ("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it asks whether the service was
				// following the previous playlist or had none.
				boolean serviceShouldMatchPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Saved preferences override any modes stored in the loaded playlist file.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaylistOrder playlistMode = loadShuffleMode();

				Playlist loaded = Audio145611_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playlistOrder = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The freshly loaded list is written back so the saved file carries the
					// current modes.
					savePlaylist();

					// Forces the handover even when syncServicePlaylist returned early because the
					// service's list could not be matched to the new one.
					if (serviceShouldMatchPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// Refreshes the seek bar for the new playlist and resumes blinking if the
					// service is paused on it.
					setupSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Load failed. Try to expand.
				expandPlaylist();
			}
			else if ("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as for a loaded playlist, but the file is not saved here because
				// the expand request already asked the manager to save afterwards.
				boolean serviceShouldMatchPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaylistOrder playlistMode = loadShuffleMode();

				Playlist loaded = Audio145611_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playlistOrder = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (serviceShouldMatchPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Runs even when no playlist came back, so the refresh spinner always stops once
				// expansion reports done.
				hideRefreshAction();
			}
			else if (!"com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action reaches here; PLAYLIST_SAVED needs no UI change. The
				// status extra names the failed stage, and an expansion failure stops the spinner.
				String stateString = intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS");
				if (stateString != null)
				{
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// contain.
					PlaylistStatus state = PlaylistStatus.valueOf(stateString);
					switch (state)
					{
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

	/**
	 * The playlist to save is passed through the manager's static holder, so setLoadedPlaylist
	 * must run before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.action.SAVE", null, this, Audio145611_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio145611_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays some other playlist, so this
			// screen's controls reflect only its own list.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev616728.app609321.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.STATE");

				// valueOf throws if the state extra is missing or not a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state)
				{
					// Shows the pause button and resets the time to 0:00 while the new track
					// prepares, taking the title from the service.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Blanks the title after a stop unless it already reads the no-track text,
					// which is left as is.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// Clear the title unless it already says there is no track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Rebuilds the seek bar for the new track, which also restarts the progress
					// loop.
					case Playing:
						setupSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Shows the play button and starts blinking the time text.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Every state change redraws all rows so the row highlighting follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev616728.app609321.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Jumps the seek bar and label to the broadcast position, defaulting to 0 when
					// the extra is missing.
					int currentPosition = intent.getIntExtra("com.mivorio.dev616728.app609321.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.mivorio.dev616728.app609321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track message. While stopped, a real title is
				// replaced by an empty string, unless the title currently reads no-track, in which
				// case the new title is shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						// Use an empty string instead of the current song name while stopped.
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.mivorio.dev616728.app609321.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev616728.app609321.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action gets here; its message replaces the title, while
				// TRACK_CHANGED causes no change.
				String message = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Does nothing until the time view has been found, so blinking before the controls exist is
	 * harmless.
	 */
	private void updateBlinkCursor()
	{
		if (currentTimeView != null)
		{
			if (blinkVisible)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}

	private void startBlinking()
	{
		if (blinkController != null)
			blinkController.startBlinking();
	}

	/**
	 * Forces the time text visible so a blink stopped mid-cycle does not leave it hidden.
	 */
	private void stopBlinking()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if onStop cleared the cached reference.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Both indicators are drawn from the stored preferences, not from the playlist objects.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Looks the seek bar up afresh on every call and disables it unless the service is bound and
	 * playing this playlist. When there is a current track it sets max to the duration, fills both
	 * time labels, starts the progress loop if playing, and installs a listener that seeks only
	 * for user drags on the current playlist.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack())
				{
					int totalTime = audioService.getDuration();
					seekBar.setMax(totalTime);

					// The title is read from the service only when playTrack or onStop has cleared
					// the cached title view.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 shows 0:00 as the total time.
					int length = audioService.getDuration();
					if (length != -1)
						setTotalTimeText(TimeFormatter.format(length));
					else
						setTotalTimeText("0:00");

					// Starts the one-second polling loop; progressRunnable keeps reposting itself
					// for as long as the service is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_FREQ);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// User drags always update the label, but the service seeks only when it
						// is playing this playlist.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Syncs the play/pause buttons with the service each time the bar is set up.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Sets the text for the current time TextView. The TextView reference is
	 * cached for better performance.
	 *
	 * @param time The new time string.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Sets the text for the total time TextView. The TextView reference is
	 * cached for better performance.
	 *
	 * @param time The new time string.
	 */
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Sets the text for the title TextView. The TextView reference is
	 * cached for better performance.
	 *
	 * @param title The new title string.
	 */
	private void setTrackTitle(String title)
	{
		// Also recorded in statusText, which is saved across recreation and compared against the
		// no-track text when deciding whether to blank the title.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Reconciles cache records with disk and with playback on a background thread and returns a
	 * Boolean telling onPostExecute whether rows must be redrawn. host must be assigned before
	 * execute, since doInBackground reads the playlist and both services through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio145611 host;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean shouldRefresh = false;

			// Without a playlist or a bound cache service there is nothing to check, so no redraw
			// is requested.
			Playlist list = host.playlist;
			if (list == null || host.cacheService == null)
				return new Boolean(shouldRefresh);

			boolean keepDownloads = CacheSettings.isKeepDownloadsEnabled();
			boolean autocache = CacheSettings.isAutoDownloadEnabled();

			// Without a bound audio service the pass only checks that each downloaded file still
			// exists.
			if (host.audioService == null)
			{
				int startIndex = 0;
				int lastIndex = list.size();
				for (int index = startIndex; index < lastIndex && !isCancelled(); ++index)
				{
					AudioItem item = list.getItem(index);
					if (item != null)
					{
						String url = item.uri;

						if (host.cacheService.contains(url) && host.cacheService.getItem(url).downloaded)
						{
							boolean fileExists = false;
							// When keep-downloads is off, fileExists stays false, so every entry
							// marked downloaded is reset to not downloaded and a redraw is
							// requested.
							if (keepDownloads && host.cacheService != null &&
									url != null && url.length() > 0)
							{
								String fullPath = host.cacheService.getCacheFilePath(url);
								File file = new File(fullPath);
								fileExists = file.exists();
							}
							if (!fileExists)
							{
								// The file has gone away. Treat it as if the user deleted it in the UI.
								host.cacheService.setDownloaded(url, false);
								shouldRefresh = true;
							}
						}
					}
				}
			}
			else
			{
				// When another playlist is playing, AudioItem.emptyItem() is compared against
				// instead of the service's current item.
				boolean playingCurrent = list.isSamePlaylist(host.audioService.getPlaylist());
				AudioItem current = playingCurrent ? host.audioService.getCurrentItem() : AudioItem.emptyItem();
				int startIndex = 0;
				int lastIndex = list.size();
				for (int index = startIndex; index < lastIndex && !isCancelled(); ++index)
				{
					AudioItem item = list.getItem(index);
					if (item != null)
					{
						String url = item.uri;
						boolean isCurrent = item.isSameItem(current);

						// Items with no cache record skip the download and status checks but can
						// still receive a live status below.
						if (host.cacheService.contains(url))
						{
							CacheItem cacheItem = host.cacheService.getItem(url);
							if (cacheItem.downloaded)
							{
								boolean fileExists = false;
								if (keepDownloads && host.cacheService != null &&
										url != null && url.length() > 0)
								{
									String fullPath = host.cacheService.getCacheFilePath(url);
									File file = new File(fullPath);
									fileExists = file.exists();
								}
								if (!fileExists)
								{
									// The file has gone away. Treat it as if the user deleted it in the UI.
									host.cacheService.setDownloaded(url, false);
									shouldRefresh = true;
								}
							}

							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued items start downloading unless they
							// are live streams or not downloadable.
							if (autocache && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable()
										&& !item.trackType.isLiveStream())
								{
									host.cacheService.download(item.uri, false, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!playingCurrent || !isCurrent))
							{
								// A PLAYING or STREAMING status on a row that is not the track now
								// playing is reset to STOPPED.
								host.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								shouldRefresh = true;
							}
						}

						// The row of the track now playing gets STREAMING, PLAYING or PAUSED from
						// the service's live state; a stopped service leaves its status unchanged.
						if (playingCurrent && isCurrent)
						{
							if (host.audioService.isPlaying())
							{
								if (host.audioService.isStreaming())
								{
									host.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									shouldRefresh = true;
								}
								else
								{
									host.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									shouldRefresh = true;
								}
							}
							else if (host.audioService.isPaused())
							{
								host.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								shouldRefresh = true;
							}
						}
					}
				}
			}

			return new Boolean(shouldRefresh);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean shouldRefresh = (Boolean) result;
			// A pass cancelled after it finished still skips the redraw.
			if (!isCancelled() && shouldRefresh)
			{
				if (host.recyclerView != null)
				{
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			// Play hands our playlist to the service before starting it, so a press always plays
			// this list, from its current index or from 0 when no playlist is loaded.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Prepare to start playback if needed.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev616728.app609321.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev616728.app609321.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// With the service on this playlist the skip goes to the service; otherwise only
				// the local cursor moves and the rows are redrawn, so nothing starts playing.
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					// MANUAL advances the local cursor as a user skip.
					playlist.advance(Playlist.PlaylistAddMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggle between SEQUENTIAL and SHUFFLE.
				Playlist.PlaylistOrder mode = loadShuffleMode();

				// The toggle reads the stored mode rather than the playlist field, so it stays
				// consistent with what the indicator shows.
				if (mode == Playlist.PlaylistOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycle between OFF, ONE_TRACK, and ALL_TRACKS.
				Playlist.RepeatMode mode = loadRepeatMode();

				switch (mode)
				{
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

	/**
	 * The preference defaults to SEQUENTIAL and valueOf either returns a value or throws, so the
	 * fallbacks below are reached only when getSharedPreferences returns null.
	 */
	private Playlist.PlaylistOrder loadShuffleMode()
	{
		Playlist.PlaylistOrder playlistMode = null;
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
		if (pref != null)
		{
			String savedModeString = pref.getString(SHARED_PREF_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name());
			playlistMode = Playlist.PlaylistOrder.valueOf(savedModeString);
		}
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.playlistOrder;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getPlaylistOrder();
			}
			else
			{
				playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Shuffles the local playlist, then the service's one only if its order differs from ours.
	 * When both fields hold the same object, as after onServiceConnected adopts it, hasSameOrder
	 * is true and the list is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.playlistOrder = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null)
		{
			servicePlaylist.playlistOrder = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE)
			{
				boolean sameOrder = playlist != null
						? servicePlaylist.hasSameOrder(playlist)
						: false;
				if (!sameOrder)
					servicePlaylist.shuffle();
			}
		}

		// The new mode is stored with commit, which writes synchronously, so a following
		// loadShuffleMode already sees it.
		updateShuffleIndicator(mode);
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.PlaylistOrder mode)
	{
		ImageButton playlistModeView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (playlistModeView != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					playlistModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					playlistModeView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				// SHUFFLE keeps the current icon and only recolours it with the accent.
				case SHUFFLE:
					playlistModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					playlistModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					playlistModeView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Mirrors loadShuffleMode: defaults to OFF, and the fallbacks run only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
		if (pref != null)
		{
			String savedModeString = pref.getString(SHARED_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(savedModeString);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The service gets the new mode directly, while the local playlist field is set separately;
	 * both happen before the mode is stored.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with the
	 * accent colour and OFF with the icon colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeView != null)
		{
			switch (mode)
			{
				case OFF:
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					repeatModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when the service is playing this playlist; exactly one of
		// the two buttons is visible after each call.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a short toast, reusing the same Toast object.
	 *
	 * @param message The message to display.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Reusing one Toast makes rapid mode changes replace the text shown instead of
			// queueing several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * An override of -1 keeps the current accent or takes the toolbar theme's primary text colour.
	 * The icon colour is then the toolbar theme's secondary text colour derived from the accent,
	 * or the accent itself when the theme has no toolbar theme. Playback controls and time labels
	 * get the accent, shuffle and repeat the icon colour.
	 */
	private void applyColorTheme(int overrideColor)
	{
		// -1 means use the default theme color for the buttons and highlights.
		if (overrideColor == -1)
		{
			// Check for a custom toolbar theme so we can tint the accent colors.
			int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
			}
		}
		else
		{
			this.accentColor = overrideColor;
		}

		this.iconColor = this.accentColor;

		// Check the tinted theme so that we match the icons on the toolbar.
		int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), this.accentColor);
		}

		// These views are looked up directly rather than through the cached fields, so theming
		// works even before those fields are set.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.accentColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.accentColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(this.accentColor);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Inflates the music controls, wires click listeners, restores saved state and chooses how to
	 * obtain the playlist. When the manager is idle, an expandable playlist is loaded from its
	 * saved file, otherwise one is built from resources and shown at once. When the manager is
	 * busy, only the flags are recomputed and the spinner shown.
	 */
	@Override
	public void onCreate(Bundle data)
	{
		super.onCreate(data);
		setToolbarTitle(R.string.Audio145611_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout's root keeps the id given in its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View musicControlContent = musicControls.inflate();
			if (musicControlContent == null)
				musicControls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackNameRes == -1)
		{
			fallbackNameRes = AppResources.getAppNameRes(this);
		}

		boolean loadingInfo = false;
		if (data != null)
		{
			showingTrackInfo = data.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBad7Html = data.getString(BUNDLE_LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem) data.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			// A saved pending item means a track info fetch was running when the activity was
			// recreated.
			if (pendingTrackItem != null)
			{
				loadingInfo = true;
			}
			trackInfoTitle = data.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = data.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = data.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = data.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = data.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = data.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = data.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = data.getString(BUNDLE_STATUS_TEXT);

			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = data.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
			needRefreshAction = data.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = data.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
		}

		// Any restored bundle disables auto-starting playback on the first service connection.
		initialLoad = data == null;

		if (!Audio145611_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists come through the playlist manager, while others are built
			// locally from resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio145611_track_types, R.array.Audio145611_track_files);
			if (playlistExpandable)
			{
				// A background refresh will be needed, even if we can use saved data.
				needRefreshAction = true;
				long maxAgeMillis = DEFAULT_MAX_AGE_MILLISECS;
				// Example: with the track info dialog open or its fetch in progress, the manager
				// gets a maximum age of 0 instead of a day.
				if (showingTrackInfo || loadingInfo)
					maxAgeMillis = 0;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// The playlist id and owner class tie the built list to this screen so
				// isSamePlaylist can match it against the service's list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio145611/playlist_609321_616728_145611";
				Playlist.PlaylistExpander loaded = expander.loadFromResources(this, R.array.Audio145611_track_files, R.array.Audio145611_track_titles, R.array.Audio145611_track_descriptions, R.array.Audio145611_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.playlistOrder = loadShuffleMode();
				loaded.repeatMode = loadRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				refreshList();
			}
		}
		else
		{
			// With a bundle the flags were already restored above; on a fresh start they are
			// recomputed from resources.
			if (data == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio145611_track_types, R.array.Audio145611_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio145611_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Set the audio stream type for the volume buttons.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current display rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Applies default colours now; onToolbarSwatchReady may re-apply them later with a swatch
		// colour.
		applyColorTheme(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress while it is fetched. Closing dialog 2
	 * in either way clears showingTrackInfo so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).
						setCancelable(true).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// Mark the track info dialog as closed.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								// Mark the track info dialog as closed.
								showingTrackInfo = false;
							}
						}).
						create();
			}
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes dialog 3 entirely, so the next
						// showDialog(3) builds a new one and runs onPrepareDialog again.
						if (pendingTrackTask != null)
						{
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				return progress;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Preparing dialog 2 fills its sections from the trackInfo fields; preparing dialog 3 starts
	 * the fetch itself, so each display of the progress dialog launches a new task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				if (showingTrackInfo)
				{
					// If the dialog view is missing, the dialog keeps whatever it last showed.
					if (trackInfoView == null)
						return;

					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					// Each section's heading, divider and text are shown or hidden together, so a
					// field that is null or empty leaves no empty heading behind.
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll is applied after the new text has been laid
								// out; earlier the content may be too short to scroll.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
			{
				AudioItem item = pendingTrackItem;
				if (item != null)
				{
					// Live streams are queried for stream metadata, but only when the uri differs
					// from lastBad7Html; otherwise the dialog opens at once with empty
					// ShoutcastInfo.
					if (item.trackType.isLiveStream())
					{
						String uri = item.uri;
						if (isDifferentFromLast(uri))
						{
							pendingTrackItem = item;
							Audio145611StreamInfoListener listener = new Audio145611StreamInfoListener(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							pendingTrackTask = task;
							task.execute(uri);
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						Audio145611TrackInfoListener listener = new Audio145611TrackInfoListener(this, item);
						// Asset tracks are read from the APK through a file descriptor; other
						// tracks go through RemoteTrackInfoTask with their uri.
						if (item.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							pendingTrackTask = task;
							try
							{
								String filename = item.uri;
								String prefix = playlist != null ? playlist.assetFolder : null;
								// Example: asset folder "tracks" and uri "song.mp3" give the path
								// "tracks/song.mp3"; a null or empty folder leaves just
								// "song.mp3".
								String path = prefix != null && !"".equals(prefix)
										? prefix + "/" + filename
										: filename;

								task.execute(getAssets().openFd(path));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								pendingTrackTask = null;
								pendingTrackItem = null;

								// On an open failure the pending fields are cleared and a failure
								// runnable is posted rather than run inline.
								if (handler != null)
								{
									handler.post(new Audio145611TrackInfoFailure(this, item));
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							pendingTrackTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// Without a pending item a no-track failure is posted instead of fetching.
					if (handler != null)
					{
						handler.post(new Audio145611NoTrackFailure(this));
					}
				}
			}
			break;

			default:
				break;
		}
	}

	private void fillTrackInfo(AudioItem item, ShoutcastInfo trackResult)
	{
		// ShoutcastInfo.empty() is compared by identity, so only that exact object counts as no
		// stream data.
		if (trackResult != null && trackResult != ShoutcastInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			if (trackResult.getSongTitle().length() > 0)
			{
				// Example: item title "Radio" and song "Tune" give "Radio", two line separators,
				// then "Tune".
				trackInfoTitle = item.title + separator + separator + trackResult.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// A non-zero serverStatus shows as online; listener counts and bitrate follow, one per
			// line.
			String onlineString = trackResult.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackInfoShoutcast = onlineString + separator +
					getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, trackResult.maxListeners) + separator +
					getString(R.string.metadata_bitrate, trackResult.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always blank here, so their dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a fetch listener off the UI thread, so the dialog work is posted to the
	 * handler, which was created on the activity's thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo trackResult)
	{
		// Cleared at once, before the posted work runs, so a save in between does not record a
		// fetch as still pending.
		pendingTrackTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			// Removing dialog 3 before showing 2 closes the progress dialog; the scroll is reset
			// so a new track's info starts at the top.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, trackResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * A null argument always counts as not different, which sends a live stream with a null uri to
	 * the empty-info path.
	 */
	private boolean isDifferentFromLast(String bad7Html)
	{
		return (bad7Html != null && !bad7Html.equals(lastBad7Html));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon; when sharing is disabled it is
		// removed.
		if (shareActionEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Show the refresh action if we may be able to refresh the data in the background.
		if (needRefreshAction)
		{
			// Keeps the refresh item so the spinner can be shown later, and shows it now if a
			// request came in before the menu existed.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater on to MivorioActivity's own menu handling.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The fetch is cancelled so its listener does not touch a destroyed activity; audioService
		// is dropped too.
		if (pendingTrackTask != null)
		{
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * The group id encodes the action and the item id carries the track index, which
	 * onContextItemSelected reads back. Here groups 1 to 4 and 6 are added, each gated by its
	 * allowed flag.
	 */
	@Override
	public final void onCreatePlaylistItemContextMenu(ContextMenu contextMenu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone radio, matching the check in setRingtone.
			if (ringtoneAllowed && hasTelephony())
				contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no track index, so it goes straight to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // Ringtone.
				{
					if (ringtoneAllowed)
					{
						// Each sound type first needs write-settings permission, then storage
						// permission through applySoundWithPermission.
						if (canWriteSettings())
							applySoundWithPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
						else
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
					}
				}
				break;

				case 2: // Notification sound.
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
							applySoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						else
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
					}
				}
				break;

				case 3: // Alarm sound.
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
							applySoundWithPermission(PERMISSION_REQUEST_ALARM, trackIndex);
						else
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
					}
				}
				break;

				case 4: // Share.
				{
					if (shareAllowed)
					{
						// A missing playlist or item shows an error toast and no share sheet
						// opens.
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								String text = getListeningText(audioItem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppResources.getAppName(this, fallbackNameRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}

				case 6: // Track info.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Groups 11 to 19 act on caching and playback of one track; for downloads and
				// deletes an intent to AudioCacheService replaces the direct call when the cache
				// service is not bound.
				case 11: // Download and play.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true);
							else
							{
								Intent intent = new Intent("com.mivorio.dev616728.app609321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;

				case 12: // Download.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, false);
							else
							{
								Intent intent = new Intent("com.mivorio.dev616728.app609321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13: // Cancel download.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;

				case 14:
				case 15: // Play.
				{
					playTrack(trackIndex);
					break;
				}

				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				case 16: // Pause.
				{
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}

				case 17: // Stop.
				{
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}

				// Rewinds a track to the start: the track playing now is seeked to 0 in the
				// service, and in every case the cache's stored position for the uri is set to 0
				// when the cache service is bound.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean shouldRefresh;
						boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 0;
							audioService.setResumePlayback(false);

							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
							shouldRefresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
							shouldRefresh = true;
						}
						else
						{
							shouldRefresh = false;
						}

						if (shouldRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case 19: // Delete cached file.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (cacheService != null)
								cacheService.deleteCachedFile(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.mivorio.dev616728.app609321.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Expands the refresh item's action view as a progress indicator; before the menu exists the
	 * request is parked in startProgressWhenReady.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// Wait until the menu is ready.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also cancels any parked request, so the spinner will not appear when the menu is built
	 * later.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	@Override
	public final void onPlaylistItemClick(int trackIndex)
	{
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
		}
	}

	/**
	 * Moves the local cursor first, then looks the item up through the adapter. Without a bound
	 * service nothing plays, though the cursor has still moved.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null
				? adapter.getItemAt(trackIndex)
				: null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setResumePlayback(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev616728.app609321.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Clears the cached title view so the next setupSeekBar reads the new track's
				// title from the service.
				trackTitleView = null;
				// When not yet bound, the play intent is reused to bind, and onServiceConnected
				// later sets up the seek bar.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					setupSeekBar();
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.PlaylistOrder mode = loadShuffleMode();

				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				int modeId = mode == Playlist.PlaylistOrder.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(modeId);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeat = loadRepeatMode();

				int repeatId;
				switch (repeat)
				{
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;

					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatSubMenu.findItem(repeatId);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();
		switch (id)
		{
			case R.id.share:
			{
				String message = "";
				// The share text prefers the service's now-playing title plus a shareable uri,
				// falls back to the playlist's current item, and finally to a message naming the
				// app.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl())
					{
						if (message.length() > 0)
							message = message + " ";
						message = message + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					message = getListeningText(currentItem);
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppResources.getAppName(this, fallbackNameRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio145611.this, audioService.getClass()));
				handled = true;
				break;
			}

			// The playback state is saved before expanding so the list position and current track
			// survive the reload.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();

				handled = true;
				break;
			}

			// The shuffle items leave handled false, so they also go to the superclass.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			}

			// The repeat items take effect only with a loaded playlist.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			// Always answered with a no-current-track toast.
			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			default:
				break;
		}

		return handled ||
				super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		// Set true in onRetainCustomNonConfigurationInstance and reset here on every pause.
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle data)
	{
		super.onRestoreInstanceState(data);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first completely visible row is stored, or 0 when no row is fully visible.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
			{
				firstVisibleIndex = 0;
			}

			// getPreferences uses a file private to this activity, separate from the shuffle and
			// repeat preferences file.
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, firstVisibleIndex);

					if (playlist != null)
					{
						// Stored as the enum name next to the current index; a playlist of -1
						// index saves -1.
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows the current playlist in the list and restores the last scroll position.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is created once; later calls swap its playlist so rows keep their views.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio145611));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list's last scroll position.
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null)
			{
				// Restores the scroll position saved by savePlaybackState, defaulting to the top.
				int topIndex = pref.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(topIndex);
				}
			}

			// Same auto-start rule as onServiceConnected: a stopped service, or one paused on
			// another playlist, starts track 0 here if the service connected before the playlist
			// arrived.
			if (initialLoad && playlist != null && audioService != null)
			{
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						// If we're paused on a different playlist, start playing this one from the beginning.
						(audioService.isPaused() && !serviceHasPlaylist))
				{
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Resuming ads and re-syncing apply only to expandable playlists. An EXPANDED status
		// triggers a new expansion, a SAVED status a load with the one-day age limit.
		if (playlistExpandable)
		{
			AdHelper.resumeAds();
			PlaylistStatus state = Audio145611_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED)
			{
				loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is captured only while it is open, so a closed dialog does not
	 * save a stale value.
	 */
	@Override
	public void onSaveInstanceState(Bundle data)
	{
		super.onSaveInstanceState(data);

		// The pending item is saved only while a fetch is running; onCreate uses it to pick a zero
		// maximum age.
		if (pendingTrackItem != null)
			data.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);

		data.putString(BUNDLE_LAST_BAD7_HTML, lastBad7Html);
		data.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					data.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		data.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		data.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		data.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		data.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		data.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		data.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		data.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		data.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		data.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
		data.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio145611_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Parent screen class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] array = getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start so a change made on another screen takes effect on return.
		streamingMode = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// Binds with a START intent; BIND_AUTO_CREATE creates the service if it is not
			// running.
			Intent intent = new Intent("com.mivorio.dev616728.app609321.audio.action.START", null, Audio145611.this, AudioService.class);
			intent.putExtra("com.mivorio.dev616728.app609321.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app609321.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev616728.app609321.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev616728.app609321.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev616728.app609321.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev616728.app609321.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			// Each receiver is created and registered only when its field is null; onStop
			// unregisters it and nulls the field.
			if (audioReceiver != null)
				PrivateReceivers.register(this, audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev616728.app609321.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				PrivateReceivers.register(this, ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				PrivateReceivers.register(this, playlistReceiver, filter);
		}

		// Usually runs before the service connects, which leaves the bar disabled until
		// onServiceConnected sets it up again.
		setupSeekBar();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.action.LOAD", null, this, Audio145611_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager decides from this age whether the saved file is fresh enough to use.
		intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds an empty playlist shell carrying the id, modes and owner class and hands it over
	 * through the manager's static holder. The intent names the resource arrays to expand from and
	 * asks the manager to save afterwards. The spinner is shown at once; PLAYLIST_EXPANDED or an
	 * ERROR broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio145611_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio145611/playlist_609321_616728_145611";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playlistOrder = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio145611_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID", R.array.Audio145611_track_files);
		intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio145611_track_titles);
		intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio145611_track_descriptions);
		intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio145611_track_types);
		intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves only when the manager is not already saving or expanding, so a save does not
		// overlap one in progress.
		if (playlistExpandable)
		{
			if (!Audio145611_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even while a bind is still pending so the connection is not leaked.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			// Receivers registered through PrivateReceivers are removed with the plain
			// unregisterReceiver.
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Don't use a cached view object after the activity stops.
		trackTitleView = null;
		seekBar = null;

		// Stops any spinner; onRestart or onCreate shows it again if expansion is still running.
		hideRefreshAction();
	}

	/**
	 * Builds the share sentence for a track: the title, then album, artist and year in brackets as
	 * present, then the uri when it is shareable. Example: title "Song", album "A", year "2001",
	 * no shareable uri gives "Song (A, 2001)", wrapped in the listening-to string.
	 */
	private String getListeningText(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				StringBuilder builder = new StringBuilder(title);
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The comma rules place a separator only between present parts, so artist and year
				// alone give "(artist, year)".
				if (hasAlbum || hasArtist || hasYear)
				{
					builder.append(" (");
					if (hasAlbum)
					{
						builder.append(album);
						if (hasArtist)
							builder.append(", ").append(artist);
						if (hasYear)
							builder.append(", ").append(year);
					}
					else if (hasArtist)
					{
						builder.append(artist);
						if (hasYear)
							builder.append(", ").append(year);
					}
					else if (hasYear)
					{
						builder.append(year);
					}
					builder.append(")");
				}

				if (item.hasShareableUrl())
				{
					if (builder.length() > 0)
						builder.append(" ");
					builder.append(item.uri);
				}

				description = builder.toString();
			}
			else
			{
				// Without a title the uri alone is used; a null or empty uri leaves the
				// description empty.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Called by MivorioActivity to supply this screen's layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A background of -1 means no swatch colour, so the controls bar keeps its colour; the action
	 * colour is always applied, and -1 there falls back to the theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int actionColor)
	{
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}
		applyColorTheme(actionColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
