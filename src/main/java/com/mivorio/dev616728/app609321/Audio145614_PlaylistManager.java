/*
 * An IntentService that loads, expands and saves one in-memory playlist kept in a static field,
 * handling queued requests one at a time on its worker thread and reporting each outcome as a
 * broadcast. A LOAD request reads a stored playlist through PlaylistStorage and keeps it only if
 * its timestamp is within a maximum age. An EXPAND request rebuilds the current playlist from four
 * string-array resources through PlaylistExpander and can then save it, while a SAVE request
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, which the static helpers read from any context. A CANCEL request is
 * acted on at once in onStartCommand, which flags the running storage or expander object so the
 * worker thread notices.
 */
package com.mivorio.dev616728.app609321;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev616728.app609321.Playlist.PlaylistExpander;
import com.mivorio.dev616728.app609321.Playlist.PlaylistStorage;
import com.mivorio.dev616728.app609321.Playlist.PlaylistStorage.StorageState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio145614_PlaylistManager extends IntentService {
	
	/**
	 * Read by broadcastError, the NOT_LOADED broadcast and onDestroy; it changes only through
	 * setStatus, which also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Used by onStartCommand and onDestroy when cleaning up
	private volatile PlaylistStorage playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile; once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	
	// Store the current playlist in memory
	private static Playlist currentPlaylist;
	/**
	 * Static, so the playlist outlives the service instance; it is replaced only by a successful
	 * LOAD or EXPAND and is read by EXPAND and SAVE.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audio145614_PlaylistManager() {
        super("Audio145614_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because IntentService queues intents, so onHandleIntent would see
		// it only after the current load or expand had finished; setting the flags lets the
		// running operation stop early.
		if (intent != null && "com.mivorio.dev616728.app609321.Audio145614.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage != null)
				playlistStorage.state = StorageState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// stopSelf with no start id stops the service even if other requests are queued, which
			// leads to onDestroy.
			stopSelf();
		}
		// The CANCEL intent still goes to super, so it is also queued and later reaches the empty
		// CANCEL branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {

		// A save in progress is left to finish; any other pending storage
		// operation is marked as cancelled.
		if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = StorageState.CANCELLED;
		}
		
		// Only an expander that is pending or running is cancelled; a finished one is left alone.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev616728.app609321.Audio145614.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
            	// Defaults to one day
            	long maxAge = intent.getLongExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	// The ERROR broadcast carries status ERROR_LOADING, and the filename extra only
            	// when it is non-null.
            	if (filename == null || ("".equals(filename))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is tested before the result, so a cancelled load reports
				// CANCELLED_LOADING even when a playlist came back.
				if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {            		
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev616728.app609321.Audio145614.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when loadPlaylist returned null without cancellation; the STATUS
					// extra then carries the outcome it recorded, such as STALE or NOT_FOUND.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev616728.app609321.Audio145614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
            } else if ("com.mivorio.dev616728.app609321.Audio145614.PlaylistManager.action.EXPAND".equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);

            	// Copied to a local so that the whole expansion works on one playlist even if the
            	// static field is replaced meanwhile.
            	Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	// Load whatever parameters we've been passed
            	String playlistId = sourcePlaylist.playlistId;
            	// Each resource id defaults to 0 when the extra is absent.
            	int filesResId = 
						intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = 
						intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = 
						intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = 
						intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
            	// A null filename passes this test; savePlaylist then rejects it and broadcasts
            	// ERROR_SAVING.
            	boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, sourcePlaylist.playlistId);
            	} else if (sourcePlaylist != null) {
            		Resources r = getResources();
            		if (r != null) {
	            		// Kept in a field so onStartCommand and onDestroy can cancel it
	            		// mid-expansion; the source playlist's metadata is copied onto it before
	            		// expanding.
	            		playlistExpander = new PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.title);
						if (playlistExpander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.link = sourcePlaylist.link;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
            		}
				}
				
				// Checked first so an expansion cancelled partway reports CANCELLED_EXPANDING
				// rather than success or a plain error.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Broadcast if expanding was successful
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev616728.app609321.Audio145614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
						sendBroadcast(broadcastIntent);
					}
					
					// Saving runs after the EXPANDED broadcast, so listeners hear of the expansion
					// first; status then moves through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);

				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
            } else if ("com.mivorio.dev616728.app609321.Audio145614.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
            	// SAVE writes whatever playlist the last successful LOAD or EXPAND left in the
            	// static field.
            	savePlaylist(Audio145614_PlaylistManager.currentPlaylist, filename);
            } else if ("com.mivorio.dev616728.app609321.Audio145614.PlaylistManager.action.CANCEL".equals(action)) {
            	// Handled in onStartCommand
            }
        }
    }
    
    /*
     *  BROADCAST
     * 
     */
    
    private void broadcastError(String filename, String playlistId) {
		// The current status name is always sent; filename and playlist id are added only when
		// non-null, so receivers must expect either to be missing.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev616728.app609321.Audio145614.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
    }
    
    /*
     *  PLAYLIST_STORAGE
     * 
     */
    
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// A new storage object per load replaces the field so that CANCEL targets this load.
		playlistStorage = new PlaylistStorage();
		if (playlistStorage != null) {
			try {
				// The time is taken before loading so the time spent reading is not counted in the
				// file's age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// A cancelled but not failed load leaves status LOADING and returns null;
				// onHandleIntent then reports CANCELLED_LOADING.
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					if (playlistStorage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long lastModified = playlistStorage.timestampMillis;
					long modifiedAgeMs = now - lastModified;
					// With maxAge one day (86,400,000 ms) and a timestamp two hours old, the age
					// is 7,200,000 ms, so the playlist is FRESH; a timestamp in the future gives a
					// negative age and is STALE.
					if (maxAge <= 0 || (modifiedAgeMs >= 0 && modifiedAgeMs <= maxAge)) {
						playlist = playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The field is replaced so onDestroy sees this storage; onDestroy leaves it running while
		// status is SAVING.
		playlistStorage = new PlaylistStorage(playlist);
		if (playlistStorage == null)
			return;
		try {
			playlistStorage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast if saving was successful
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev616728.app609321.Audio145614.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
			// The early return keeps a successful save from falling through to the error path
			// below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}    
	
    /*
     *  STATUS
     * 
     */
     
    static boolean isSaving(ContextWrapper contextWrapper) {
    	// Status comes from SharedPreferences, so it can be asked from any component whether or
    	// not the service is running; EXPANDING counts here as saving.
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    } 
    
    static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
	static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev616728.app609321.Audio145614.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    /**
     * commit writes synchronously on the worker thread, so a getStatus call made after setStatus
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app609321.Audio145614.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
}
