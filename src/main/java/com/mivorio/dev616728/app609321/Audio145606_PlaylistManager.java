/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Progress is written as a status name to private
 * SharedPreferences so the static query helpers can check it from any context, while the in-memory
 * status field feeds broadcasts and onDestroy. The static current playlist links the requests:
 * LOAD and EXPAND replace it on success, SAVE writes it out, and EXPAND needs it already set.
 * CANCEL is handled in onStartCommand on the main thread, so it can flag the storage or expander
 * job the worker is currently running.
 */
package com.mivorio.dev616728.app609321;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio145606_PlaylistManager extends IntentService {
	
    /**
     * Last status set by updateStatus in this instance; volatile because onDestroy and
     * onStartCommand read it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker before and after a load
     * or expand.
     */
    private volatile boolean cancelled;
    /**
     * Most recent load or save job, kept so that CANCEL and onDestroy can mark it cancelled
     * mid-run; each load or save replaces it.
     */
    private volatile Playlist.PlaylistStorage storage;
    /**
     * Most recent expand job, kept for the same cancellation paths.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared across service instances in the process; receivers of PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED read the new playlist through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio145606_PlaylistManager() {
        super("Audio145606_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; otherwise the stored name, written by
     * updateStatus with name(), is mapped back by valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = ctx.getSharedPreferences(
    			"com.mivorio.dev616728.app609321.Audio145606.PlaylistManager", Context.MODE_PRIVATE);
    	if (pref != null) {
			if (pref.contains("STATUS")) {
				String value = pref.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
    }
    
    /**
     * These helpers read preferences on each call, so they reflect the status committed by the
     * worker rather than any instance field.
     */
    static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		boolean loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return loadingOrExpanding;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		boolean savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A running or pending load is marked cancelled, but a save in progress is left to finish
    	// when the service stops.
    	if (status != PlaylistStatus.SAVING && storage != null
    			&& (storage.isPending() || storage.isRunning())) {
    		storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so CANCEL reaches the job the
    	// worker is busy with; the CANCEL intent is still queued by super and matches no branch in
    	// onHandleIntent.
    	if (intent != null) {
    		final String action = intent.getAction();
            if ("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (storage != null) {
            		storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	private void updateStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences pref = getSharedPreferences("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager", Context.MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new status once this
				// returns.
				editor.commit();
			}
        }
    }
 
	private void broadcastError(String filename, String playlistId) {
		Intent sendIntent = new Intent();
		sendIntent.setAction("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.ERROR");
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers which failure or cancellation occurred; filename and
		// playlist id are added only when known.
		sendIntent.putExtra(
		        "com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS", 
		        status.name());
		if (filename != null) {
			sendIntent.putExtra(
			        "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", 
			        filename);
		}
		if (playlistId != null) {
			sendIntent.putExtra(
			        "com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID", 
			        playlistId);
		}
		sendBroadcast(sendIntent);
	}

    @SuppressWarnings("unused")
    @Override
    protected void onHandleIntent(Intent intent) {
    	Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.action.LOAD".equals(action)) {
            	updateStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(
            	        "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
            	// Defaults to one day when the sender gives no age limit; zero or less disables
            	// the age check in loadPlaylist.
            	final long maxAge = intent.getLongExtra(
            	        "com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS",
            	        DateUtils.DAY_IN_MILLIS);
            	if (filename == null || "".equals(filename)) {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		playlist = loadPlaylist(filename, maxAge);
            		// Cancellation from any source wins over the load result, so a playlist read
            		// before a CANCEL arrived is discarded.
            		if (cancelled || 
            				(storage != null && storage.isCancelled()) || 
            				(expander != null &&  expander.isCancelled())) {
            			updateStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
            		} else {
            			if (playlist != null) {
	            			Playlist loadedPlaylist = playlist;
							if (loadedPlaylist != null) {
	        					Intent sendIntent = new Intent();
		            			sendIntent.setAction("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.PLAYLIST_LOADED");
		            			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            			// The shared playlist is replaced before the broadcast so
		            			// receivers see the loaded one; status stays FRESH as loadPlaylist
		            			// set it.
		            			currentPlaylist = playlist;
		            			sendIntent.putExtra(
		            			        "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", 
		            			        filename);
		            			sendBroadcast(sendIntent);
	        				}
	        			} else {
	        				// A null result carries the status loadPlaylist left behind: STALE,
	        				// NOT_FOUND or ERROR_LOADING.
	        				Intent sendIntent = new Intent();
	            			sendIntent.setAction("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			sendIntent.putExtra(
	            			        "com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS", 
	            			        status.name());
	            			sendIntent.putExtra(
	            			        "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", 
	            			        filename);
	            			sendBroadcast(sendIntent);
	        			}
            		}
            	}
                
            } else if ("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.action.SAVE".equals(action)) {
            	updateStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(
            	        "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
                // Writes whatever playlist is currently shared; with none set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                
            } else if ("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.action.EXPAND".equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
            	// Expansion starts from the shared playlist, so a LOAD or setCurrentPlaylist must
            	// come first; otherwise this ends with ERROR_EXPANDING and no playlist id.
            	Playlist masterPlaylist = currentPlaylist;
            	if (masterPlaylist != null) {
	            	final String masterPlaylistId = masterPlaylist.playlistId;
	            	// The four ids name string-array resources read by expandPlaylist.
	            	final int filesResId = intent.getIntExtra(
	            	        "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID", 
	            	        0);
	            	final int titlesResId = intent.getIntExtra(
	            	        "com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID", 
	            	        0);
	            	final int descriptionsResId = intent.getIntExtra(
	            	        "com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
	            	        0);
	            	final int trackTypesResId = intent.getIntExtra(
	            	        "com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
	            	        0);
	            	final String filename = intent.getStringExtra(
	            	        "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
	            	// Only an empty filename turns saving off here; a null filename passes this
	            	// test, and savePlaylist then reports ERROR_SAVING.
	            	final boolean saveAfterwards = 
            		    (!"".equals(filename)) 
            		    && intent.getBooleanExtra(
            		        "com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            		        false);

	            	if (cancelled) {
	            		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, masterPlaylist.playlistId);
	            	} else {
	            		playlist = expandPlaylist(masterPlaylist, 
	            				filesResId, titlesResId, descriptionsResId, trackTypesResId);
	            	}
	                
		            // The expander's own cancel flag covers a CANCEL that arrived during
		            // expansion.
		            if (expander != null &&  expander.isCancelled()) {
		            	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, masterPlaylistId);
	            	} else if (playlist != null) {       		
	            		updateStatus(PlaylistStatus.EXPANDED);
	            		Playlist expandedPlaylist = playlist;
						if (expandedPlaylist != null) {
        					Intent sendIntent = new Intent();
	            			sendIntent.setAction("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The expanded playlist replaces the master as the shared playlist,
	            			// and the broadcast carries the expanded playlist's id.
	            			currentPlaylist = playlist;
	            			sendIntent.putExtra(
	            			        "com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID", 
	            			        playlist.playlistId);
	            			sendBroadcast(sendIntent);
	        			}
	            		
	                    // The save runs after the EXPANDED broadcast, so the stored status moves
	                    // from EXPANDED on to SAVED or ERROR_SAVING.
	                    if (saveAfterwards) {
	                    	savePlaylist(playlist, filename);
	                    } 
	            	} else if (!cancelled) {
	            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, masterPlaylistId);
	                }
            	} else {
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);					    
					broadcastError(null, null);
            	}
            } 
        }
    }
    
    @SuppressWarnings("unused")
	private Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist playlist = null;
    	storage = new Playlist.PlaylistStorage();
    	if (storage != null) {
    		try {
    			// The clock is read before loading so time spent reading the file does not count
    			// toward the playlist's age.
    			final long currentTime = System.currentTimeMillis();
    			storage.load(this, filename);
    			if (!storage.isCancelled() && !storage.hasFailed()) {
    				final long timestamp = storage.timestampMillis;
		    		final long ageInMilliSecs = currentTime - timestamp;
		    		// A negative age, meaning a timestamp in the future, counts as stale. Example:
		    		// with a max age of 86,400,000 ms, a file saved 7,200,000 ms ago gives FRESH,
		    		// and one saved 90,000,000 ms ago gives STALE.
		    		if (maxAge <= 0 || !(ageInMilliSecs < 0 || ageInMilliSecs > maxAge)) {
	    				playlist = storage.toPlaylist(this);
	    				updateStatus(PlaylistStatus.FRESH);
		    		} else {
		    			updateStatus(PlaylistStatus.STALE);
		    		}
    			} else if (storage.hasFailed()) {
    				updateStatus(PlaylistStatus.ERROR_LOADING);
    			}
            } catch (FileNotFoundException e) {
            	updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	updateStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
    	}
    	return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Stays true unless the save and its broadcast complete, so a null playlist, a null or
		// empty filename, and an IOException all end in ERROR_SAVING.
		boolean error = true;
		
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				updateStatus(PlaylistStatus.SAVING);
				// The save job becomes the storage field, which together with status SAVING makes
				// onDestroy leave it running.
				storage = new Playlist.PlaylistStorage(playlist);
				if (storage != null) {
					try {
						storage.save(this, filename);
						updateStatus(PlaylistStatus.SAVED);
						Intent sendIntent = new Intent();
						sendIntent.setAction("com.mivorio.dev616728.app609321.Audio145606.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			sendIntent.putExtra(
		    			        "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", 
		    			        filename);
		    			sendBroadcast(sendIntent);
		    			error = false;
					} catch (IOException e) {
	                    e.printStackTrace();
	                }
				}
			}
		}
		if (error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);					    
			broadcastError(filename, null);
		}
	}

	private Playlist expandPlaylist(Playlist playlist, final int filesResId, 
			final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (playlist != null) {
			Context context = this;
			if (context != null) {
				Resources resources = context.getResources();
				if (resources != null) {
	                // Stored in the field before expanding so that CANCEL and onDestroy can cancel
	                // it while expand runs.
	                expander = new Playlist.PlaylistExpander(
	                		playlist.playlistId, playlist.title);
	                if (expander != null) {
	                	String[] files = null;
	            		String[] titles = null;
	            		String[] descriptions = null;
	            		String[] trackTypes = null;
	                	files = resources.getStringArray(filesResId);
                		titles = resources.getStringArray(titlesResId);
                		descriptions = resources.getStringArray(descriptionsResId);
	                	trackTypes = resources.getStringArray(trackTypesResId);
	                    // Copies the master's description, image URL, author and link onto the
	                    // expander, alongside the id and title passed to its constructor.
	                    expander.description = playlist.description;
	                    expander.imageUrl = playlist.imageUrl;
	                    expander.author = playlist.author;
	                    expander.link = playlist.link;
	                    expandedPlaylist = expander
	                    		.expand(files, titles, descriptions,trackTypes)
	                    		.build();
	                }
	            }
			}
		}
		// Null when no master playlist was given; otherwise the result of build().
		return expandedPlaylist;
	}
}
