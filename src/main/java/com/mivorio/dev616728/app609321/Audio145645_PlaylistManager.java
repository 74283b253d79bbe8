/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a broadcast with the DEFAULT category. A load reads a stored playlist
 * and keeps it only if it is younger than a maximum age. An expand builds a full track list from
 * string-array resources on top of the current playlist, and can save the result. A save writes
 * the current playlist to a file; that playlist lives in a static field, so a load or expand must
 * come before an expand or save. Progress is kept as a status enum, both in a volatile field and
 * in private SharedPreferences, which static helpers read from other components, while cancel
 * requests act at once by flagging the running storage or expander.
 */
package com.mivorio.dev616728.app609321;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio145645_PlaylistManager extends IntentService
{
	/**
	 * Last value passed to setStatus; volatile because onHandleIntent writes it on the worker
	 * thread while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset in this class, so any later intent handled by the
	 * same instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load and each save, so a cancel reaches whichever storage is current.
	 */
	private volatile Playlist.PlaylistStorage playlistFile;       // For loading/saving Playlist
	private volatile Playlist.PlaylistExpander playlistExpander;  // For expanding Playlist
	/**
	 * Static, so the playlist outlives this service instance and is shared with other code through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio145645_PlaylistManager()
	{
		// The simple class name becomes the name of the worker thread.
		super( Audio145645_PlaylistManager.class.getSimpleName() );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// running work without waiting behind it; the CANCEL intent is still queued and later does
		// nothing in onHandleIntent.
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				if ( playlistFile != null )
					playlistFile.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				if ( playlistExpander != null )
					playlistExpander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish when the service is destroyed, while a running load
		// is cancelled; a running expansion is cancelled whatever the status.
		if ( status != PlaylistStatus.SAVING )
			if ( playlistFile != null && ( playlistFile.isRunning() || playlistFile.isPending() ) )
				playlistFile.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		if ( playlistExpander != null && ( playlistExpander.isRunning() || playlistExpander.isPending() ) )
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				// Load the playlist stored in the given filename
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Defaults to one day when absent; a zero or negative value turns off the age
				// check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS		// one day
					);
				// A null or empty filename skips loading and sends an ERROR_LOADING broadcast
				// instead.
				if ( filename != null && ! "".equals( filename ) )
				{
					final Playlist pl = loadPlaylist( filename, maxAgeMillis );
					// Checked after loading returns, so a cancel that arrived mid-load sends
					// CANCELLED_LOADING even if loading finished.
					if ( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else
					{
						if ( pl != null )
						{
							// Announce that the Playlist is loaded
							if ( pl != null )
							{
								final Intent bcast = new Intent();
								bcast.setAction( ACTION_PLAYLIST_LOADED );
								bcast.addCategory( Intent.CATEGORY_DEFAULT );
								// The current playlist is replaced before the broadcast, so
								// receivers can read it through getCurrentPlaylist.
								setCurrentPlaylist( pl );
								bcast.putExtra(	EXTRA_FILENAME,	filename );
								sendBroadcast( bcast );
							}
						}
						else
						{
							// Announce that the Playlist was NOT loaded
							final Intent bcast = new Intent();
							// Reached when loadPlaylist left status at STALE, NOT_FOUND or
							// ERROR_LOADING; the status name tells receivers which.
							bcast.setAction( ACTION_PLAYLIST_NOT_LOADED );
							bcast.addCategory( Intent.CATEGORY_DEFAULT );
							bcast.putExtra(
									EXTRA_STATUS,
									status.name()
								);
							bcast.putExtra(
									EXTRA_FILENAME,
									filename
								);
							sendBroadcast( bcast );
						}
					}
				}
				else
				{
					// No filename supplied
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				// Expansion needs a current playlist already set by a load or an earlier expand;
				// without one, ERROR_EXPANDING is broadcast with no playlist id.
				setStatus( PlaylistStatus.EXPANDING );
	            // Expand the track list, optionally saving it to file
	            final Playlist pl = getCurrentPlaylist();
	            if ( pl != null )
	            {
	            	final String playlistID = pl.playlistId;

	                // Each id must name a string array resource, and 0 is used when the extra is
	                // absent; the four arrays are passed side by side to expand.
	                final int tracksResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
	                final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
	                final int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
	                final int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
	                final String filename = intent.getStringExtra( EXTRA_FILENAME );
	                // A null filename passes this test, so saving then relies on the check in
	                // savePlaylist, which broadcasts ERROR_SAVING.
	                final boolean save = ! "".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
	                
	                Playlist newPL = null;
	                // A cancel that came before the expander was created ends here with
	                // CANCELLED_EXPANDING.
	                if ( cancelled )
	                {
	                	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	                	broadcastError( null, pl.playlistId );
	                }
	                else if ( pl != null )
	                {
						// Expand the Playlist
						final Resources r = getResources();
						if ( r != null )
						{
							playlistExpander = new Playlist.PlaylistExpander( pl.playlistId, pl.title );
							if ( playlistExpander != null )
							{
								// Load the resources
								final String[] files = r.getStringArray( tracksResID );
								final String[] titles = r.getStringArray( titlesResID );
								final String[] descriptions = r.getStringArray( descriptionsResID );
								final String[] trackTypes = r.getStringArray( trackTypesResID );
								
								// Metadata is copied from the current playlist so the expanded
								// playlist keeps its author, link, image and description.
								playlistExpander.author = pl.author;
								playlistExpander.link = pl.link;
								playlistExpander.imageUrl = pl.imageUrl;
								playlistExpander.description = pl.description;

								newPL = playlistExpander.expand(
									files, 
									titles, 
									descriptions, 
									trackTypes 
								).build();
	                        }
						}
	                }
	                
	                // Checked before the result, so a cancelled expansion reports
	                // CANCELLED_EXPANDING even if expand returned a playlist.
	                if ( playlistExpander != null && playlistExpander.isCancelled() )
	                {
	                	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	                	broadcastError( null, pl.playlistId );
	                }
	                else if ( newPL != null )
					{
	                	setStatus( PlaylistStatus.EXPANDED );
						if ( newPL != null )
						{
							// Announce that the Playlist is expanded
							final Intent bcast = new Intent();
							bcast.setAction( ACTION_PLAYLIST_EXPANDED );
							bcast.addCategory( Intent.CATEGORY_DEFAULT );
							setCurrentPlaylist( newPL );
							bcast.putExtra(	EXTRA_PLAYLIST_ID, newPL.playlistId );
							sendBroadcast( bcast );
						}
						
						// The save runs only after the EXPANDED broadcast, so receivers hear of
						// the new playlist first; the save then sends its own SAVED or error
						// broadcast.
						if ( save )
							savePlaylist( newPL, filename );
					}
	                else if ( ! cancelled )  // Error expanding playlist
	                {
	                	// A null result with no cancel lands here.
	                	setStatus( PlaylistStatus.ERROR_EXPANDING );
	                	broadcastError( null, playlistID );
	                }
	            }
	            else
	            {
	               	setStatus( PlaylistStatus.ERROR_EXPANDING );
                	broadcastError( null, null );
	            }
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist sets SAVING again itself; it is set here first so the status covers
				// reading the current playlist.
				setStatus( PlaylistStatus.SAVING );
				// Write given playlist to filename stored in intent
				final Playlist pl = getCurrentPlaylist();
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist( pl, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Synchronously load a serialised Playlist from the given filename.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillis )
	{
		Playlist pl = null;
		// Start loading
		playlistFile = new Playlist.PlaylistStorage();
		if ( playlistFile != null )
		{
			try
			{
				// The time is taken before loading, so the time spent reading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				playlistFile.load( this, filename );
				// A cancelled load leaves status at LOADING here; onHandleIntent detects the
				// cancel afterward.
				if ( ! playlistFile.isCancelled() && ! playlistFile.hasFailed() )
				{
					// With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms ago
					// has age 90,000,000, over the limit, so it is STALE and null is returned; a
					// stamp in the future gives a negative age and is stale too.
					final long age = ( now - playlistFile.timestampMillis );
					if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
						setStatus( PlaylistStatus.STALE );
					else
					{
						// Playlist is valid and fresh - use
						pl = playlistFile.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
				else if ( playlistFile.hasFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );
			}
			catch (final FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return pl;
	}
	
	/**
	 * Synchronously save a serialised Playlist to the given filename.
	 */
	private void savePlaylist( final Playlist newPL, final String filename )
	{
		// Any invalid input falls through to the ERROR_SAVING broadcast at the end.
		if ( newPL != null && filename != null && ! "".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// Storage built from the playlist replaces the field, so a cancel from onStartCommand
			// can reach this save.
			playlistFile = new Playlist.PlaylistStorage( newPL );
			if ( playlistFile != null )
			{
				try
				{
					playlistFile.save( this, filename );
					setStatus( PlaylistStatus.SAVED );

					Intent bcast = new Intent();
					bcast.setAction( ACTION_PLAYLIST_SAVED );
					bcast.addCategory( Intent.CATEGORY_DEFAULT );
					bcast.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( bcast );
					// Returning skips the error broadcast below, which follows every other path,
					// including a failed write.
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Problem - announce an error has occurred
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Request actions for intents sent to this service.
	 */
	private static final String
		ACTION_CANCEL = "com.mivorio.dev616728.app609321.Audio145645.PlaylistManager.action.CANCEL",
		ACTION_LOAD = "com.mivorio.dev616728.app609321.Audio145645.PlaylistManager.action.LOAD",
		ACTION_SAVE = "com.mivorio.dev616728.app609321.Audio145645.PlaylistManager.action.SAVE",
		ACTION_EXPAND = "com.mivorio.dev616728.app609321.Audio145645.PlaylistManager.action.EXPAND";
	
	/**
	 * Broadcast actions that receivers filter on; every broadcast also carries the DEFAULT
	 * category.
	 */
	public static final String
		ACTION_PLAYLIST_LOADED = 		"com.mivorio.dev616728.app609321.Audio145645.PlaylistManager.broadcast.PLAYLIST_LOADED",
		ACTION_PLAYLIST_NOT_LOADED = 	"com.mivorio.dev616728.app609321.Audio145645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		ACTION_PLAYLIST_EXPANDED = 		"com.mivorio.dev616728.app609321.Audio145645.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		ACTION_PLAYLIST_SAVED =			"com.mivorio.dev616728.app609321.Audio145645.PlaylistManager.broadcast.PLAYLIST_SAVED",
		ACTION_ERROR =					"com.mivorio.dev616728.app609321.Audio145645.PlaylistManager.broadcast.ERROR";

	
	private static final String
		EXTRA_STATUS = "com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_FILENAME = "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String SERVICE_SHARED_PREFS = "com.mivorio.dev616728.app609321.Audio145645.PlaylistManager";

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sps = getSharedPreferences( SERVICE_SHARED_PREFS, MODE_PRIVATE );
        if ( sps != null )
        {
        	final SharedPreferences.Editor ed = sps.edit();
        	if ( ed != null )
        	{
            	ed.putString( "STATUS", status.name() );
        		ed.commit();
        	}
        }
	}

	/**
	 * The broadcast carries the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent bcast = new Intent();
		bcast.setAction( ACTION_ERROR );
		bcast.addCategory( Intent.CATEGORY_DEFAULT );
		bcast.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
			bcast.putExtra( EXTRA_FILENAME, filename );
		if ( playlistID != null )
			bcast.putExtra( EXTRA_PLAYLIST_ID, playlistID );
		sendBroadcast( bcast );
	}
	
	static boolean isLoading( final ContextWrapper context ) {
		final PlaylistStatus s = getStatus( context );
		// Also true during EXPANDING.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving( final ContextWrapper context ) {
		final PlaylistStatus s = getStatus( context );
		// Also true during EXPANDING, since an expand may end with a save.
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( final ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads from preferences rather than the field, so it gives the last status any instance
	 * wrote, or UNKNOWN if none; a stored name must match a PlaylistStatus constant, since valueOf
	 * rejects others.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences( SERVICE_SHARED_PREFS, MODE_PRIVATE );
		if ( sp != null && sp.contains( "STATUS" ) )
			s = PlaylistStatus.valueOf( sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return s;
	}

	/**
	 * Written from the worker thread in onHandleIntent and read from any thread, with no locking.
	 */
	static void setCurrentPlaylist(final Playlist newPL) {
		currentPlaylist = newPL;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
