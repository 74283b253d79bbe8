/*
 * Runs an Android service, used both bound and started, that owns a store of audio cache entries
 * keyed by source URI. It hands downloading, loading, saving and deleting to other services or a
 * background task, and reports each outcome as a broadcast. Requests arrive as onStartCommand
 * actions or as direct calls from a bound client. Replies come back as broadcasts to three inner
 * receivers, registered in onCreate and unregistered in onDestroy, which update state and
 * re-broadcast under AudioCache actions. requestCache, saveCache, loadCache and the saver receiver
 * share pendingFile, so switching cache files first saves the current file and then loads the new
 * one once the save finishes.
 */
package com.mivorio.dev616728.app609321;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev616728.app609321.CacheItem.CacheState;
import com.mivorio.dev616728.app609321.DeleteFileTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Name of the cache file whose map is currently in use. It stays empty until a matching LOADED
	 * reply arrives, and while it is empty requestCache loads directly instead of saving first;
	 * onDestroy saves the map back under this name.
	 */
	private String cacheFile = "";
	/**
	 * The loading and saving flags pair with loadingFile and savingFile, which hold the file of
	 * the request in progress. Replies naming any other file are ignored, and a second request for
	 * the same file is refused.
	 */
	private boolean loading;
	private String loadingFile;
	private boolean saving;
	private String savingFile;
	/**
	 * Cache file to load once the current save reports back, or empty when no switch is waiting.
	 */
	private String pendingFile = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Replaced wholesale by each loaded map and set to null in onDestroy, which is why every
	 * delegating method below checks for null.
	 */
	private CacheStore cache = new AudioCacheMap();
	/**
	 * Optional client listener that receives every status change after it has been broadcast.
	 */
	private CacheListener listener;
	
	private final Handler handler = new Handler();
	
	/**
	 * Handles replies from AudioCacheLoader and acts only on the one whose FILENAME equals
	 * loadingFile, so a reply for an older or foreign request changes nothing.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev616728.app609321.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					cacheFile = fileName;
					// The map parcelled by the loader replaces the whole store, and the previous
					// map's listener does not come with it, so a new listener is installed below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev616728.app609321.extra.AUDIO_CACHE");
					// Clearing pendingFile when it names this file stops a later save reply from
					// loading the same file a second time.
					if (fileName.equals(pendingFile)) {
						pendingFile = "";
					}
					// Guaranteed non-null
					cache.setListener(new CacheListener() {
						
						@Override
						public void setStatus(String fromUri, CacheState status) {
							broadcastStatus(fromUri, status);
							if (listener != null) {
								listener.setStatus(fromUri, status);
							}
						}
					});
					// The loader's reply is re-sent as an AudioCache action, so clients only need
					// to listen in this service's namespace.
					final Intent outIntent = new Intent();
					outIntent.setAction("com.mivorio.dev616728.app609321.AudioCache.broadcast.LOADED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("com.mivorio.dev616728.app609321.extra.FILENAME", fileName);
					sendBroadcast(outIntent);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev616728.app609321.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev616728.app609321.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
		
	}
	
	/**
	 * Handles progress replies from FileDownloader, and only for a non-empty URI that the current
	 * cache contains; events for any other URI are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev616728.app609321.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					final String toPath = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.TO_PATH");
					cache.setStatus(fromUri, CacheState.DOWNLOADING);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.mivorio.dev616728.app609321.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					final String toPath = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.TO_PATH");
					// The item is marked downloaded before its status changes, so anything
					// reacting to the DOWNLOADED status change already finds the flag set.
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheState.DOWNLOADED);
						// AUTOPLAY defaults to false when the downloader's reply does not carry
						// it.
						final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", false);
						broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else if ("com.mivorio.dev616728.app609321.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					// Only the status changes here, so clients learn of a cancellation only
					// through whatever the cache's status listener emits.
					cache.setStatus(fromUri, CacheState.CANCELLED);
				}
			} else if ("com.mivorio.dev616728.app609321.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheState.ERROR);
					final String errorMessage = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.ERROR_MESSAGE");
					// The downloader's own message is used when it is non-empty; otherwise the
					// generic error without a message is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastError(errorMessage);
					} else {
						broadcastError();
					}
				}
			}
		}
		
	}
	
	/**
	 * Handles replies from AudioCacheSaver for the file in savingFile. Each of SAVED, CANCELLED
	 * and ERROR ends the save and then starts any pending load, so a cache switch goes ahead even
	 * when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev616728.app609321.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					final Intent outIntent = new Intent();
					outIntent.setAction("com.mivorio.dev616728.app609321.AudioCache.broadcast.SAVED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("com.mivorio.dev616728.app609321.extra.FILENAME", fileName);
					sendBroadcast(outIntent);
					saving = false;
					savingFile = "";
					// loadCache already clears pendingFile when the names match; clearing it here
					// as well covers the case where loadCache refuses, for example because that
					// file is already loading.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev616728.app609321.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev616728.app609321.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
		
	}
	
	/**
	 * Sends the whole map to the AudioCacheSaver service inside the intent. Nothing happens for a
	 * null or empty name, a null cache, or a file that is already being saved.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast holds because every map this class assigns to cache is an AudioCacheMap,
			// whether created here or received from the loader.
			final AudioCacheMap cacheMap = (AudioCacheMap) cache;  
			intent.putExtra("com.mivorio.dev616728.app609321.extra.AUDIO_CACHE", cacheMap);
			intent.putExtra("com.mivorio.dev616728.app609321.extra.FILENAME", fileName);
			// savingFile is set before the service starts, so that the saver's reply can be
			// matched against it.
			saving = true;
			savingFile = fileName;
			startService(intent);
		}
	}
	
	/**
	 * Returns true when the request is accepted, and false for a null cache, a null or empty URI,
	 * or a startDownload that refuses. For example, with overwrite false and the file present on
	 * disk, the entry is set to READY and ALREADY_IN_CACHE is broadcast with no download.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		boolean result = false;
		if (cache != null) {
			// 	Check if already in cache and stored
			if (fromUri != null && fromUri.length() > 0) {
				result = true;
				if (!overwrite && cache.hasFile(fromUri)) {
					final String toPath = cache.getCacheFilePath(fromUri);
					// The entry can record a file that has since gone from disk; in that case the
					// file is fetched again rather than reported as ready.
					if (new File(toPath).exists()) {
						cache.setStatus(fromUri, CacheState.READY);						
						final Intent intent = new Intent();
						intent.setAction("com.mivorio.dev616728.app609321.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", fromUri);
						intent.putExtra("com.mivorio.dev616728.app609321.extra.TO_PATH", toPath);
						intent.putExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", autoplay);
						sendBroadcast(intent);
					} else {
						// File is missing, so download again
						result = startDownload(fromUri, autoplay);
					}
				} else {
					result = startDownload(fromUri, autoplay);
				}
			}		
		}
		return result;
	}

	private boolean startDownload(final String fromUri, boolean autoplay) {
		boolean result = false;
		if (CacheSettings.isKeepDownloadsEnabled()) {
			cache.setStatus(fromUri, CacheState.QUEUED);
			// Ensure dir exists
			new File(cache.getCachePath()).mkdirs();
			// The path has to be stored before the intent is built, because TO_PATH is read back
			// through getCacheFilePath.
			cache.setPath(fromUri, cache.generatePath(fromUri));
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev616728.app609321.extra.TO_PATH", cache.getCacheFilePath(fromUri));
			intent.putExtra("com.mivorio.dev616728.app609321.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.mivorio.dev616728.app609321.extra.OVERWRITE", false);
			final ArrayList<String> badMimeTypes = new ArrayList<String>();
			badMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.mivorio.dev616728.app609321.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
			startService(intent);
			result = true;
		}
		return result;
	}
	
	/**
	 * The status travels as its enum name string, so a receiver can turn it back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatus(final String fromUri, final CacheState status) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev616728.app609321.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.STATUS", status.name());			
		intent.putExtra("com.mivorio.dev616728.app609321.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev616728.app609321.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev616728.app609321.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev616728.app609321.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no message extra.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev616728.app609321.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * Carries a message but no FILE extra, unlike the two-argument variant below.
	 */
	final void broadcastError(String customError) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev616728.app609321.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.ERROR_MESSAGE", customError);
		sendBroadcast(intent);
	}

	final void broadcastError(String fromUri, String customError) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev616728.app609321.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.ERROR_MESSAGE", customError);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	/**
	 * TO_PATH here carries the path of the file that was just removed.
	 */
	final void broadcastDeleted(final String fromUri, final String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev616728.app609321.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.TO_PATH", filePath);
		sendBroadcast(intent);
	}
	
	/**
	 * Returns true when the cache is present, the URI is non-empty, keep-downloads is on and the
	 * entry has a file; otherwise it returns false. Deleting an existing file runs asynchronously
	 * and is reported by a DELETED or ERROR broadcast, while a file already missing from disk is
	 * reset at once with no broadcast. An entry whose stored path is empty still returns true, and
	 * nothing changes.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			result = true;
			if (CacheSettings.isKeepDownloadsEnabled()) {
				if (cache.hasFile(fromUri)) {
					final String filePath = cache.getCacheFilePath(fromUri);
					if (filePath != null && filePath.length() > 0) {
						File file = new File(filePath);
						if (file.exists()) {
							DeleteCallback callback = new DeleteCallback() {

								@Override
								public void onDeleted(boolean deleted) {
									if (deleted) {
										cache.setDownloaded(fromUri, false);
										cache.setStatus(fromUri, CacheState.READY);
										broadcastDeleted(fromUri, filePath);
									} else {
										// The failure message is built from a string resource that
										// takes the file path as its argument.
										final String message = getString(R.string.unable_to_delete_file, filePath);
										broadcastError(fromUri, message);
									}
								}
								
							};
							final DeleteFileTask task = new DeleteFileTask(callback);
							task.execute(filePath);							
						} else {
							cache.setDownloaded(fromUri, false);
							cache.setStatus(fromUri, CacheState.READY);
						}
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		}
		return result;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Clients receive a binder wrapping this instance and then call the public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// AudioCacheMap.EMPTY is treated like null, so the service always starts with a map it can
		// write to.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// Guaranteed non-null
		cache.setListener(new CacheListener() {
			
			@Override
			public void setStatus(String fromUri, CacheState status) {
				broadcastStatus(fromUri, status);
				if (listener != null) {
					listener.setStatus(fromUri, status);
				}
			}
		});

		// Each receiver is registered only when its field is null, so a second onCreate on the
		// same instance does not register it twice. Registering resets the matching flags, since
		// no earlier request can still be answered.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app609321.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev616728.app609321.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev616728.app609321.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev616728.app609321.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				PrivateReceivers.register(this, downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app609321.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev616728.app609321.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev616728.app609321.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				PrivateReceivers.register(this, saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app609321.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev616728.app609321.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev616728.app609321.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				PrivateReceivers.register(this, loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so the SAVED reply to the final save below is not
		// handled by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// When no cache was ever loaded, cacheFile is empty and saveCache does nothing.
		saveCache(cacheFile);
		if (cache != null) {
			cache.setListener(null);
		}
		// From here on the delegating methods return their defaults rather than touching a map.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent's action. START only makes sure the service is running, and
		// SET_ITEM deliberately does nothing.
		final String action = intent.getAction();
		if (!action.equals("com.mivorio.dev616728.app609321.AudioCache.action.START")) {
			if (action.equals("com.mivorio.dev616728.app609321.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FILENAME");
				if (fileName == null || fileName.length() == 0) {
					// The load and save actions fall back to this default file name when FILENAME
					// is missing or empty.
					fileName = "com.mivorio.dev616728.app609321_cache.dat";
				}
				saveCache(fileName);
			} else if (action.equals("com.mivorio.dev616728.app609321.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FILENAME");
				if (fileName == null || fileName.length() == 0) {
					fileName = "com.mivorio.dev616728.app609321_cache.dat";
				}
				loadCache(fileName);
			} else if (action.equals("com.mivorio.dev616728.app609321.AudioCache.action.SET_ITEM")) {
				// Nothing to do
			} else if (action.equals("com.mivorio.dev616728.app609321.AudioCache.action.DOWNLOAD")) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FROM_URI");
				final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev616728.app609321.extra.OVERWRITE", false);
				final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", false);
				download(fromUri, overwrite, autoplay);
			} else if (action.equals("com.mivorio.dev616728.app609321.AudioCache.action.DELETE")) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FROM_URI");
				deleteCachedFile(fromUri);
			}
		}
		// START_NOT_STICKY means the system does not restart the service after killing it, and
		// pending commands are not redelivered.
		return START_NOT_STICKY;
	}

	/**
	 * cacheName must not be null, because its length is read first. For example, with cacheFile
	 * "a.dat", a request for "b.dat" sets pendingFile to "b.dat" and saves "a.dat", and the saver
	 * receiver then loads "b.dat". Requesting "a.dat" again only clears pendingFile.
	 */
	public final void requestCache(final String cacheName) {
		if (cacheName.length() > 0) {
			if (cacheFile == null || cacheFile.length() == 0) {
				loadCache(cacheName);
			} else {
				// Update cache changes and load when done
				if (!cacheName.equals(cacheFile)) {
					pendingFile = cacheName;
					saveCache(cacheFile);
				} else {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * Starts AudioCacheLoader for the file, and the result arrives in AudioCacheLoaderReceiver.
	 * The call is skipped for a null or empty name, a null cache, or the file already being
	 * loaded.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFile)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev616728.app609321.extra.FILENAME", fileName);
			loading = true;
			loadingFile = fileName;
			startService(intent);
			if (fileName.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * This and the delegating methods below forward to the current map and return a neutral
	 * default, such as false, an empty string, NONE or an empty item, when the cache is null after
	 * onDestroy.
	 */
	@Override
	public final boolean contains(String fromUri) {
		boolean result = false;
		if (cache != null) {
			result = cache.contains(fromUri);
		}
		return result;
	}

	@Override
	public final boolean hasFile(String fromUri) {
		boolean result = false;
		if (cache != null) {
			result = cache.hasFile(fromUri);
		}
		return result;
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		CacheItem result;
		if (cache != null) {
			result = cache.getItem(fromUri);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	@Override
	public final void setProgress(String fromUri, int downloadProgress) {
		if (cache != null) {
			cache.setProgress(fromUri, downloadProgress);
		}
	}

	@Override
	public final void setPlaybackPosition(String fromUri, int position) {
		if (cache != null) {
			cache.setPlaybackPosition(fromUri, position);
		}
	}

	@Override
	public final void setItemStatus(String fromUri, int downloadProgress, CacheState status) {
		if (cache != null) {
			cache.setItemStatus(fromUri, downloadProgress, status);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheState status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setPath(String fromUri, String filePath) {
		if (cache != null) {
			cache.setPath(fromUri, filePath);
		}
	}

	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public final CacheState getStatus(String fromUri) {
		CacheState result = CacheState.NONE;
		if (cache != null) {
			result = cache.getStatus(fromUri);
		}
		return result;
	}

	@Override
	public final String getCacheFilePath(String fromUri) {
		String result = "";
		if (cache != null) {
			result = cache.getCacheFilePath(fromUri);
		}
		return result;
	}

	@Override
	public final String getFileName(String fromUri) {
		String result = "";
		if (cache != null) {
			result = cache.getFileName(fromUri);
		}
		return result;
	}

	@Override
	public final String generatePath(String fromUri) {
		String result = "";
		if (cache != null) {
			result = cache.generatePath(fromUri);
		}
		return result;
	}

	@Override
	public final String getCachePath() {
		String result = "";
		if (cache != null) {
			result = cache.getCachePath();
		}
		return result;
	}

	/**
	 * Stores only the client listener; the listener installed on the map forwards each status
	 * change to it. Passing null stops forwarding, but the broadcasts continue.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when clients bind
	 * again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Only a DOWNLOADING entry gets a cancel request sent to FileDownloader; QUEUED and every
	 * other status are left unchanged. Any reply comes back through FileDownloaderReceiver's
	 * CANCELLED branch.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) { 
				final CacheState status = cache.getStatus(fromUri);
				if (status == CacheState.QUEUED) {
					// Queued downloads are left as they are
				} else if (status == CacheState.DOWNLOADING) {
					// This constructor sets the action, leaves the data URI null and names
					// FileDownloader as the explicit target component.
					Intent intent  = new Intent("com.mivorio.dev616728.app609321.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", fromUri);
					startService(intent);
				}
			}
		}		
	}
}
