/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a broadcast. onHandleIntent picks a branch from the intent action. Loading goes
 * through loadPlaylist, expanding builds a new playlist from four resource string arrays with a
 * Playlist.PlaylistExpander, and saving, whether asked for directly or after expanding, goes
 * through savePlaylist. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can query it through the static helpers. The loaded or expanded
 * playlist is kept in a static field shared across the process, and cancel requests are handled on
 * the main thread in onStartCommand.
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

public class Audio145641_PlaylistManager extends IntentService
{
	// Last loaded playlist
	private static Playlist currentPlaylist = null;

	// Access to the last loaded playlist
	static Playlist getCurrentPlaylist() {
		// May be null until a load or expand succeeds or setCurrentPlaylist is called; the expand
		// and save branches both read it.
		return currentPlaylist;
	}
	
	// Set once a cancel request arrives
	private volatile boolean cancelled = false;

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    // The last used store
    private volatile Playlist.PlaylistStorage playlistStore = null;
    
    // The last used expander
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Create the service; the name is used for the worker thread.
     */
    public Audio145641_PlaylistManager() {
        super("Audio145641_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// Cancel an active store unless saving
    	if (status != PlaylistStatus.SAVING && (playlistStore != null)) {
    		// Only a load in progress is flagged here; while the status is SAVING the store is
    		// left to finish writing even though the service is being destroyed.
    		if (playlistStore.isPending() || playlistStore.isRunning()) {
    			playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
    		}
    	}
    	
    	// Cancel an active expander
		if ((playlistExpander != null) && 
			(playlistExpander.isRunning() || 
			 playlistExpander.isPending())) {
			// The expander is reached through the field that the expand branch sets, so this only
			// affects the most recently created expander.
			playlistExpander.cancel();
		}
		
		// Pass to base
    	super.onDestroy();
    }
    
    // onStartCommand override (supports cancelled status)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel requests are handled here, before they reach the worker queue
		if (null != intent) {
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker thread, so a cancel must be caught here to affect work already running.
			String action = intent.getAction();

			// The cancel intent is still passed to super below and queued; when it reaches
			// onHandleIntent it matches the empty CANCEL branch and does nothing. The cancelled
			// flag is never reset, so it holds for the rest of this service instance.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel means stop
				cancelled = true;
				
				// Stop the store now
				if (null != playlistStore) {
					playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				
				// And the expander
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				
				// Now stop ourself
				stopSelf();
			}
		}
		
		// Let super do the real work
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	// Set status
            	setStatus(PlaylistStatus.LOADING);
            	
            	// Read extras
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// With no extra, the maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is
            	// one day.
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            	
            	// Perform the load and broadcast the results
            	if ((null != fileName) && !"".equals(fileName)) {
            		// loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or
            		// ERROR_LOADING.
            		final Playlist loaded = loadPlaylist(fileName, maxAgeMilliSecs);

                	// If loading was cancelled, report the cancellation instead of the result
	            	if (cancelled || 
	            		((null != playlistStore) && playlistStore.isCancelled()) ||
	            		((null != playlistExpander) && playlistExpander.isCancelled())) {
	                	// The check comes after the load because a cancel can arrive on the main
	                	// thread while the load is running; the flag, the store and the expander
	                	// are all checked.
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(fileName, null);
	            	} else {
						if (loaded != null) {
		            		if (loaded != null) {
								// Broadcast with the playlist
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				 				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
								// Set as current
								currentPlaylist = loaded;
								
				 				// Set the file name
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								
				 				// Broadcast our access to the playlist file
				 				sendBroadcast(broadcast);
		            		}
						} else {
			            	// A null result that was not cancelled carries the status loadPlaylist
			            	// set, such as STALE or NOT_FOUND, so receivers can tell why nothing
			            	// was loaded.
			            	Intent broadcast = new Intent();
			            	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			    			broadcast.putExtra(EXTRA_STATUS, status.name());
			    			broadcast.putExtra(EXTRA_FILENAME, fileName);
			    
			    			sendBroadcast(broadcast);
						}
					}
            	} else {
                	// Reached when the file name extra is missing or empty.
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Set status
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Read current playlist
            	final Playlist playlist = currentPlaylist;

            	// Expansion needs a playlist already loaded, expanded or set through
            	// setCurrentPlaylist.
            	if (null != playlist) {
            		// Read extras
	            	final String playlistId = playlist.playlistId;
	            	// Missing resource id extras default to 0; the ids are looked up in
	            	// getResources below.
	            	final int filesResId = 
	            		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = 
	            		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = 
	            		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = 
	            		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String fileName = 
	            		intent.getStringExtra(EXTRA_FILENAME);
	            	// When the file name extra is absent, !"".equals(null) is true, so the flag
	            	// alone decides; savePlaylist then rejects the null name and reports
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding =
	            		(!"".equals(fileName) && 
	            		 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	
	            	// Expand the playlist and broadcast the result
	            	Playlist expandedPlaylist = null;

	            	// Allow for cancellation
	            	if (cancelled) {
	            		// A cancel that arrived before expansion started is reported here without
	            		// creating an expander.
	            		expandedPlaylist = null;
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.playlistId);
	            	} else {
	            		final Resources resources = getResources();
	            		
	            		if (resources != null) {
		            		// Stored in the field, not only a local, so onStartCommand and
		            		// onDestroy can cancel it from the main thread.
		            		playlistExpander = 
								new Playlist.PlaylistExpander(
										playlist.playlistId,
										playlist.title);

		            		if (null != playlistExpander) {
		            			// The four arrays are passed to expand in this order: files,
		            			// titles, descriptions, track types.
		            			final String[] files = resources.getStringArray(filesResId);
		            			final String[] titles = resources.getStringArray(titlesResId);
		            			final String[] descriptions = resources.getStringArray(descriptionsResId);
		            			final String[] trackTypes = resources.getStringArray(trackTypesResId);

		            			// Carry the playlist's details over to the expander
		            			final Playlist.PlaylistExpander expander = playlistExpander;
		            			// The expander is built from only the id and title, so the
		            			// remaining metadata is copied across before expanding.
		            			expander.author = playlist.author;
		            			expander.link = playlist.link;
		            			expander.description = playlist.description;
		            			expander.imageUrl = playlist.imageUrl;

			            		expandedPlaylist = 
			            			expander.
			            			expand(files, titles, descriptions, trackTypes).
			            			build();
		            		}
	            		}
	            	}

            		// Is canceled now?
            		if ((null != playlistExpander) && 
            			playlistExpander.isCancelled()) {
	                	// Checked again after expand returns, because a cancel can reach the
	                	// expander while it runs.
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
            		} else if (expandedPlaylist != null) {
	                	// The expanded playlist replaces the current one before the broadcast, so
	                	// receivers calling getCurrentPlaylist see it.
	                	setStatus(PlaylistStatus.EXPANDED);
	            		if (expandedPlaylist != null) {
							// Broadcast with the expanded playlist
			            	Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			 				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			 				// Set as current
							currentPlaylist = expandedPlaylist;
							
			 				// Set the playlist ID
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							
			 				// Broadcast our access to the playlist
			 				sendBroadcast(broadcast);
	            		}
	            		
	            		// Save if indicated (save broadcast goes out from save block)
	            		if (saveAfterExpanding) {
	            			// Saving moves the status from EXPANDED to SAVING and then to SAVED or
	            			// ERROR_SAVING, and sends its own broadcast.
	            			savePlaylist(expandedPlaylist, fileName);
	            		}
	            	} else if (!cancelled) {
	                	// The !cancelled guard stops a second broadcast after the early
	                	// CANCELLED_EXPANDING report above.
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	} else {
                	// No current playlist exists, so no playlist id can be reported.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Set status
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Read extras
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);

            	// Save broadcast goes out from save block
        		savePlaylist(currentPlaylist, fileName);
        	} else if (ACTION_CANCEL.equals(action)) {
        		// Processed in onStartCommand
        	}
        }
    }

    /**
     * Writes the field and the preference together; the field feeds broadcastError and onDestroy,
     * and the preference feeds readStatus, so the two must stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Save as app-specific shared preference
		final SharedPreferences prefs = 
			getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

		if (null != prefs) {
			final SharedPreferences.Editor edit = prefs.edit();
			
			if (null != edit) {
				edit.putString(KEY_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}
    }
    
    // Do the actual load of the playlist and return it
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;

		// Create a store and load
		final Playlist.PlaylistStorage store = new Playlist.PlaylistStorage();

		// Published to the field before load starts, so a cancel from the main thread can reach
		// this store during the load.
		playlistStore = store;
        if (null == store) {
    		return result;
        }
    	
    	// Load and get the playlist
    	try {
    		// Taken before the load, so time spent reading the file does not count toward its age.
    		final long now = System.currentTimeMillis();
    		store.load(this, fileName);
    		
    		// Cancelled or failed?
    		if (store.isCancelled() || store.hasFailed()) {
    			result = null;
    			// A cancelled load leaves the status at LOADING; the caller then reports
    			// CANCELLED_LOADING.
    			if (store.hasFailed()) {
    	        	setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} else {
	    		// Check the age of the file against the specified maxAgeMillis
	    		final long age = (now - store.timestampMillis);
	    		
	    		// A maximum age of zero or less turns off the age check, and any successfully read
	    		// file counts as fresh.
	    		if (0 < maxAgeMilliSecs) {
	    			// For example, with a maximum of 86,400,000 ms and a file timestamp 90,000,000
	    			// ms before now, age is 90,000,000, which is greater, so the file is stale; a
	    			// timestamp later than now gives a negative age and is also stale.
	    			final boolean stale = 
	    				(age < 0) ||
	    				(age > maxAgeMilliSecs);
	    			
	    			if (stale) {
	    	        	setStatus(PlaylistStatus.STALE);
	    				// Returns null without converting the stored data, so a stale file never
	    				// becomes the current playlist.
	    				return result;
	    			} else {
	    				result = store.toPlaylist(this);
	    	        	setStatus(PlaylistStatus.FRESH);
	    			}
	    		} else {
	    			result = store.toPlaylist(this);
	    	        	setStatus(PlaylistStatus.FRESH);
	    		}
    		}
		} catch (FileNotFoundException e) {
        	// This catch must come before the IOException catch because FileNotFoundException is a
        	// subclass of it.
        	setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	
    	// Return the result
    	return result;
	}
	
	// Do the actual save of the playlist
	private void savePlaylist(Playlist playlist, 
			  				  String playlistFileName) {
		// Validate file name
		if ((null != playlist) && 
			(null != playlistFileName) &&
			!"".equals(playlistFileName)) {
			// Set again here because this method is also reached from the expand branch, where the
			// status is still EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			 
			// Create a store
			final Playlist.PlaylistStorage store = new Playlist.PlaylistStorage(playlist);

			// Published to the field, where onDestroy sees it and leaves it running because the
			// status is SAVING.
			playlistStore = store;
	        if (null == store) {
	        	return;
	        }
			
			// Save the playlist
			try {
				store.save(this, playlistFileName);
		    	// SAVED is set before the broadcast, so receivers that call readStatus see the
		    	// final state.
		    	setStatus(PlaylistStatus.SAVED);
				
				// Broadcast status
            	final Intent broadcast = new Intent();

            	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    			broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
    
    			sendBroadcast(broadcast);
				
				// And return
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
    	// Reached for a null playlist, a null or empty file name, or a save that threw
    	// IOException.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}
	
	/**
	 * EXTRA_STATUS is taken from the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
    	final Intent broadcast = new Intent();

    	broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcast);
	}

 // Constants
    private static final String PREFERENCES_FILE = 
    	"com.mivorio.dev616728.app609321.Audio145641.PlaylistManager";
    /**
     * The only key in the preferences file; readStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";
    
    // Allowed actions
    private static final String ACTION_LOAD = 
    	PREFERENCES_FILE + ".action.LOAD";
    /**
     * Action and broadcast names start with the preferences file name, while the extras below use
     * a different prefix.
     */
    private static final String ACTION_EXPAND = 
    	PREFERENCES_FILE + ".action.EXPAND";
    private static final String ACTION_SAVE = 
    	PREFERENCES_FILE + ".action.SAVE";
    private static final String ACTION_CANCEL = 
    	PREFERENCES_FILE + ".action.CANCEL";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED =
		PREFERENCES_FILE + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFERENCES_FILE + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		PREFERENCES_FILE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		PREFERENCES_FILE + ".broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR =
		PREFERENCES_FILE + ".broadcast.ERROR";
	
	// Extras
    private static final String EXTRA_FILENAME = 
    	"com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME";
	/**
	 * Read with getLongExtra, so the value must be put as a long; an int extra falls back to the
	 * one-day default.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
    	"com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = 
    	"com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    	"com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    	"com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    	"com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	"com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =
    	"com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
    	"com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID";

    // Static access to current playlist status
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	// UNKNOWN is returned when nothing has been stored yet; valueOf throws
    	// IllegalArgumentException if the stored name is not a PlaylistStatus constant.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
		final SharedPreferences prefs = 
			wrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		
		if ((null != prefs) &&
		    prefs.contains(KEY_STATUS)) {
			final String strStatus = 
				prefs.getString(
						KEY_STATUS, 
						PlaylistStatus.UNKNOWN.name());
	    	result = PlaylistStatus.valueOf(strStatus);
		}
		
    	return result;
    }
    
    // Static access to expanding status
    static boolean isExpanding(ContextWrapper wrapper) {
    	final PlaylistStatus status = readStatus(wrapper);
    	// Reads the persisted status, so it reflects the most recent setStatus call in this
    	// process's preferences, even when no service instance is running.
    	return status == PlaylistStatus.EXPANDING;
    }
    
	// Static access to loading or expanding status
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		
		// True only while the last recorded status is LOADING or EXPANDING; a load that ends in
		// any outcome replaces the status.
		return
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	// Static access to saving or expanding status
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		
		// Same persisted source as readStatus; setCurrentPlaylist below writes the same static
		// field that a successful load or expand sets.
		return
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	// Static access to set the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
    	// Set to current
    	currentPlaylist = playlist;
	}
}
