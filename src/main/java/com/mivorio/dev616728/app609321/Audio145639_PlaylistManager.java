/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist and accepts
 * it only if it is recent enough. EXPAND builds a fuller playlist from the current one plus
 * string-array resources and can then save it, while SAVE writes the current playlist to a file.
 * The result is kept in the static currentPlaylist: load and expand replace it, save reads it, and
 * callers fetch it after the loaded or expanded broadcast. Every status change goes through
 * setStatus, which keeps it in a field and commits it to private shared preferences, so the static
 * getStatus, isLoading, isExpanding and isSaving can read progress from any component. CANCEL is
 * acted on in onStartCommand when it arrives, not in queue order.
 */
package com.mivorio.dev616728.app609321;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio145639_PlaylistManager extends IntentService
{
	/**
	 * The preferences file holds the last status under PREFS_STATUS_KEY. It outlives the service
	 * instance, so status queries still answer after the service stops.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	private static final String ACTION_SAVE = "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_LOADED = "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev616728.app609321.Audio145639.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILE = "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME";
	/**
	 * The value is in milliseconds. Zero or a negative value turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_ARRAY_RES_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ARRAY_RES_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = "com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * This key string is the same as EXTRA_FILE, so both constants read and write one extra.
	 */
	private static final String EXTRA_SAVE_FILE = "com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_SAVE_FOLLOW_EXPANSION = "com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS";
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and reach
	 * these objects while onHandleIntent uses them on the worker thread. Each new load, save or
	 * expansion replaces the reference.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent. While this instance lives, it makes later loads report
	 * CANCELLED_LOADING and later expansions CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared by every instance of the service and by callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio145639_PlaylistManager()
	{
		super("Audio145639_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Loads filename through a new PlaylistStorage and returns a Playlist only when the load
	 * succeeded, was not cancelled and the stored timestamp is within maxAge. Otherwise it returns
	 * null and leaves the reason in the status. The age is measured from the time before loading,
	 * so a slow read does not count against it. Example: with maxAge 86,400,000 ms and a playlist
	 * stored 25 hours earlier, age is 90,000,000, so the status becomes STALE and null is
	 * returned. A timestamp in the future gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistStorage();
		
		if (loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled load sets no status here. The caller sees loader.isCancelled() and
				// reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestampMillis;
					
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status written by setStatus and gives UNKNOWN when nothing is stored. The stored
	 * text comes from status.name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS_KEY))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes playlist to filename and broadcasts BROADCAST_SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException ends instead in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistStorage(playlist);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_SAVE_FILE, filename);
				sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set before the write, so broadcastError, which reads the field, reports this
	 * status. commit writes synchronously, so a component that calls getStatus after receiving the
	 * next broadcast sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null)
			{
				edit.putString(PREFS_STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name so receivers can tell which failure or
	 * cancellation happened. The file and playlist id extras are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILE, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here as well as in isLoading, so during an expansion isLoading, isSaving
	 * and isExpanding all return true.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Only a pending or running load is marked
		// cancelled, and an unfinished expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		boolean followSave;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				
				final String filename = intent.getStringExtra(EXTRA_FILE);
				// The default maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, because a cancelled load also
					// leaves playlist null and must not be reported as not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILE, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// This branch covers NOT_FOUND, STALE and ERROR_LOADING, and the status
						// extra tells them apart.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILE, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				// Expansion starts from the playlist left by an earlier load or set through
				// setCurrentPlaylist. With none, it fails at once with ERROR_EXPANDING.
				final Playlist inputPlaylist = currentPlaylist;
				String playlistId = null;
				
				if (inputPlaylist != null)
				{
					playlistId = inputPlaylist.playlistId;
					
					int filesArrayResId, titlesArrayResId, descriptionsArrayResId, trackTypesArrayResId;
					String filename;
					
					filesArrayResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
					titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
					descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
					trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_SAVE_FILE);
					
					// An empty filename turns off the follow-up save. A null one does not, and
					// savePlaylist then ends in ERROR_SAVING.
					followSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_FOLLOW_EXPANSION, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.playlistId);
					}
					else if (inputPlaylist != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(inputPlaylist.playlistId, inputPlaylist.title);
							
							if (expander != null)
							{
								// Each id must name a string-array resource. getStringArray throws
								// Resources.NotFoundException for an id with no such resource,
								// such as the default 0.
								final String[] files = resources.getStringArray(filesArrayResId);
								final String[] titles = resources.getStringArray(titlesArrayResId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
								
								// Metadata not passed to the constructor is copied from the input
								// playlist before expand and build.
								expander.author = inputPlaylist.author;
								expander.link = inputPlaylist.link;
								expander.description = inputPlaylist.description;
								expander.imageUrl = inputPlaylist.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							sendBroadcast(broadcastIntent);
						}
						
						// The save runs after EXPANDED is broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (followSave)
						{
							savePlaylist(playlist, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist reads currentPlaylist, which an earlier load or expand must have
				// set.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_SAVE_FILE));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Cancel right away instead of waiting behind the queued work
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf ends the service, and onDestroy then repeats the cancellation for work
				// still pending or running, except a save.
				stopSelf();
			}
		}
		
		// CANCEL is still passed on and queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
