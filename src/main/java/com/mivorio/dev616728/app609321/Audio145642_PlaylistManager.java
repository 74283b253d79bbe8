/*
 * Runs as a background service that loads, expands and saves one playlist, handling one request at
 * a time on a worker thread and reporting each outcome as a broadcast. Progress is kept both in a
 * volatile field and in private SharedPreferences, so other components can read it through the
 * static status helpers without binding. The current playlist lives in a static field: a load or
 * expand publishes its result there, and later expand and save requests work on whatever it holds.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the running store
 * or expander while the worker is still busy.
 */
package com.mivorio.dev616728.app609321;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.mivorio.dev616728.app609321.Playlist.PlaylistExpander;
import com.mivorio.dev616728.app609321.Playlist.PlaylistStorage;
import com.mivorio.dev616728.app609321.Playlist.PlaylistStorage.StorageState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio145642_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = 
			"com.mivorio.dev616728.app609321.Audio145642.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.mivorio.dev616728.app609321.Audio145642.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.mivorio.dev616728.app609321.Audio145642.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev616728.app609321.Audio145642.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev616728.app609321.Audio145642.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev616728.app609321.Audio145642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev616728.app609321.Audio145642.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev616728.app609321.Audio145642.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev616728.app609321.Audio145642.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set only by a cancel request on the main thread and read by the worker; nothing in this
	 * class resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field, along with the expander, so onStartCommand and onDestroy can flag work
	 * running on the worker thread.
	 */
	private volatile PlaylistStorage playlistStore;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared by every caller in
	 * the process.
	 */
	private static Playlist playlist;
	
	public Audio145642_PlaylistManager() {
		super("Audio145642_PlaylistManager");
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setPlaylist(Playlist playlist) {
		Audio145642_PlaylistManager.playlist = playlist;
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string must be a PlaylistStatus
	 * name, as setStatus writes it, for valueOf to succeed.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus pms = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				context.getSharedPreferences(
						"com.mivorio.dev616728.app609321.Audio145642.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String pmsString = 
					sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			pms = PlaylistStatus.valueOf(pmsString);
		}
		return pms;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A store is not flagged as cancelled while status is SAVING; a pending or running
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && 
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = StorageState.CANCELLED;
		}
		if (playlistExpander != null && 
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading and wins over the result, so a
					// cancelled load reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || 
							(playlistStore != null && playlistStore.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra(EXTRA_STATUS, status.name());
						bi.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bi);
					} else if (playlist != null) {
						Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers can fetch it with
						// getPlaylist.
						Audio145642_PlaylistManager.setPlaylist(playlist);
						bi.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bi);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the static playlist, so an earlier successful load or
				// setPlaylist call is needed.
				Playlist playlist = Audio145642_PlaylistManager.getPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.playlistId;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag true saving
					// is still attempted, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							(!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)==true);
					
					Playlist playlistExpanded = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding so a cancel request arriving
							// meanwhile can reach it; metadata is copied from the current
							// playlist.
							playlistExpander = new PlaylistExpander(playlist.playlistId, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								
								playlistExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander is reported first; a null result counts as an error
					// only when the service flag is clear, because the earlier cancelled branch
					// has already sent its broadcast.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistExpanded == null && !cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlistExpanded != null) {
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							Audio145642_PlaylistManager.setPlaylist(playlistExpanded);
							bi.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.playlistId);
							sendBroadcast(bi);
						}
						// Saving happens on the same worker thread after the EXPANDED broadcast,
						// so status moves on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlistExpanded, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the playlist currently held in the static field.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio145642_PlaylistManager.getPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation was already applied in onStartCommand; the queued copy of the
				// intent has nothing left to do.
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work in progress instead of waiting behind it; stopSelf then leads to
			// onDestroy, which flags the store and expander again.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = StorageState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still passed on, so every action, including cancel, is also queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Leaves status as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the store was
	 * cancelled without failing, and returns a playlist only when FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistStore = new PlaylistStorage();
		if (playlistStore == null) {
			;
		} else {
			try {
				// The time is taken before reading, so time spent loading does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled store that has not failed returns null without changing status;
				// onHandleIntent then reports the cancellation.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// The stored playlist is only used while it is not older than maxAgeMillisecs
					long age = now - playlistStore.timestampMillis;
					// A max age of zero or less disables expiry, and a negative age counts as
					// stale. Example: with 86,400,000 ms allowed and a file saved 90,000,000 ms
					// ago, the age exceeds the limit, status becomes STALE and null is returned.
					if (maxAgeMillisecs <= 0 || 
						(age >= 0 && age <= maxAgeMillisecs)) {
						
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be told apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise success
	 * sends the saved broadcast and an IOException sends the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the store in the field, so a later cancel or onDestroy sees this save
			// rather than an earlier load.
			playlistStore = new PlaylistStorage(playlist);
			if (playlistStore == null) {
				;
			} else {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_SAVED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bi);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the persisted status is in place before any broadcast sent
	 * after this call, and a receiver calling getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = 
				getSharedPreferences(
						"com.mivorio.dev616728.app609321.Audio145642.PlaylistManager", 
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status is taken from the field at send time; filename and playlist ID are added only
	 * when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bi.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bi);
	}
}
