/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, records each
 * step's status in shared preferences and reports each result by broadcast. onHandleIntent
 * dispatches on the action. LOAD reads a file through a PlaylistStorage and publishes the result
 * in the static currentPlaylist. EXPAND rebuilds that playlist from four string-array resources
 * through a PlaylistExpander and can then save it, and SAVE writes currentPlaylist to a file.
 * CANCEL is acted on in onStartCommand on the main thread, so it can flag the storage and expander
 * while a job is still running. Other components read status through the static helpers, which
 * read the stored value rather than the instance field.
 */
package com.mivorio.dev616728.app609321;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio145626_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared with callers of getCurrentPlaylist and outlives any one service
	 * instance. Only a successful LOAD or EXPAND, or setCurrentPlaylist, replaces it; EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach this field
	 * while onHandleIntent is using it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStorage fileStore;
	/**
	 * In-memory copy of the status; setStatus also stores it for getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only CANCEL sets this and nothing here resets it, so any LOAD or EXPAND this instance
	 * handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;

	// Actions
	public static final String ACTION_LOAD = "com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev616728.app609321.Audio145626.PlaylistManager.broadcast.ERROR";

	// Extras		
	public static final String EXTRA_FILENAME = "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS";
	/**
	 * LOAD defaults this to one day, 1000*60*60*24 = 86,400,000 ms; a value of 0 or less turns off
	 * the staleness check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras name string-array resources that EXPAND reads as parallel arrays; an extra
	 * that is absent is read as id 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Sharedpreferences
	private static final String PREFERENCES_NAME = "com.mivorio.dev616728.app609321.Audio145626.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";

	public Audio145626_PlaylistManager() {
		super("Audio145626_PlaylistManager");
	}

	/**
	 * Sets the field first, then stores the enum name with commit, which writes synchronously, so
	 * a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh; every other outcome
	 * returns null and the status says why. A cancelled load that did not fail leaves the status
	 * at LOADING. With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000, which
	 * exceeds maxAge, so the result is STALE. A timestamp in the future gives a negative age,
	 * which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so a CANCEL or onDestroy can flag it while load runs.
		this.fileStore = new Playlist.PlaylistStorage();
		if (this.fileStore != null) {
			try {
				// Taken before the load, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				this.fileStore.load(this, filename);
				if (this.fileStore.isCancelled() || this.fileStore.hasFailed()) {
					if (this.fileStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else
				{
					long age = now - this.fileStore.timestampMillis;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; a successful write broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// onDestroy leaves this store alone while the status is SAVING, so a write in progress
			// is not cut short there.
			this.fileStore = new Playlist.PlaylistStorage(playlist);
			if (this.fileStore != null) {
				try {
					this.fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that we saved the playlist
					Intent sendIntent = new Intent();
					sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(sendIntent);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			} else {
			    error = true;
			}
		} else {
		    error = true;
		}
		if (error) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the stored enum name; if nothing has been stored yet, the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_STATUS)) {
			ret = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

    /**
     * Runs on the main thread, possibly while onHandleIntent is still working.
     */
    @Override
    public void onDestroy() {
        // On destroy, cancel any storage work in progress unless we are saving,
        // and cancel any expansion in progress
        if (this.status != PlaylistStatus.SAVING) {
            if (this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning())) {
                this.fileStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Make sure there is an intent
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// If we get a LOAD action, read the playlist from storage
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A caller that omits the extra gets a one-day limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The cancel check covers the flag, the store, and an expander left over from
					// an earlier EXPAND in this instance.
					if (cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast that we loaded the playlist
							Intent sendIntent = new Intent();
							sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							sendIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(sendIntent);
						}
					} else {
						// Broadcast that we didn't load the playlist
						Intent sendIntent = new Intent();
						sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist set, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						sendIntent.putExtra(EXTRA_STATUS, status.name());
						sendIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(sendIntent);
					}
				} else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// If we get an EXPAND action, expand the current playlist
				String id = null;
				String filename = "";
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a local copy; the static field is replaced only if expansion succeeds.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					id = playlist.playlistId;
					int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving whatever the boolean extra says.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						playlist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so onStartCommand can cancel
							// it mid-expansion.
							this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(fileResourceId);
								String[] titles = resources.getStringArray(titleResourceId);
								String[] descriptions = resources.getStringArray(descriptionResourceId);
								String[] trackTypes = resources.getStringArray(trackTypeResourceId);
								// Copies the metadata across so the rebuilt playlist keeps the
								// description, image, author and link.
								this.expander.description = playlist.description;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.author = playlist.author;
								this.expander.link = playlist.link;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Cancellation takes priority over any result. After the early cancel above,
					// playlist is null and the final branch is skipped because cancelled is true,
					// so only one error is broadcast.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Broadcast that we expanded the playlist
							Intent sendIntent = new Intent();
							sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							sendBroadcast(sendIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
						// then either SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						// Broadcast that we didn't expand the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
                    // No playlist is loaded, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; setting it here first lets isSavingOrExpanding
				// report true from the start.
				setStatus(PlaylistStatus.SAVING);
				// If we get an SAVE action, save the Playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; if nothing has been loaded, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the status in force at the time of the call; the filename and id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		// Broadcast the current error status
		Intent sendIntent = new Intent();
		sendIntent.setAction(BROADCAST_ERROR);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			sendIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			sendIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(sendIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				// If we're reading or writing, cancel that
				// If we're expanding, cancel that
				if (this.fileStore != null) {
					// Unlike onDestroy, this flags the store even during a save.
					this.fileStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which checks the store and expander
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
