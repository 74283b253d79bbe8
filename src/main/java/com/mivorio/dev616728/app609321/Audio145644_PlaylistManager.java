/*
 * Runs playlist jobs (load, expand, save) in an IntentService and reports each outcome by
 * broadcast. The status is kept in a field and also persisted to SharedPreferences, so other
 * components can query it through the static helpers. The loaded or expanded result is published
 * through a static field that callers can read or replace. A CANCEL intent is handled in
 * onStartCommand and sets flags that the running job checks between steps.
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

public class Audio145644_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives a single service instance. It is replaced only after a load
     * or expand succeeds and was not cancelled.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onHandleIntent runs on the worker thread, while
     * onStartCommand and onDestroy read and change them from the main thread.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null whenever the status was set to something other than FRESH. The caller reads the
     * status to tell stale, missing, failed and cancelled loads apart.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled load returns null without changing the status. onHandleIntent then
                // finds the cancelled storage and reports CANCELLED_LOADING.
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return newPlaylist;
                }
                // A saved playlist older than maxAge (or dated in the future) is treated as stale
                long fileAge = now - storage.timestampMillis;
                // A maxAge of zero or less turns the age check off. For example, with the default
                // of one day (86,400,000 ms), a file stamped 90,000,000 ms ago gives fileAge >
                // maxAge and is reported as STALE.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }
                newPlaylist = storage.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored name must match a PlaylistStatus
     * constant, because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev616728.app609321.Audio145644.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save and falls through to
     * ERROR_SAVING plus an error broadcast. An IOException during save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev616728.app609321.Audio145644.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first and then persists the value. commit() writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app609321.Audio145644.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status field, so callers must call setStatus before
     * broadcasting an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev616728.app609321.Audio145644.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio145644_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio145644_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A storage job that is pending or running is marked cancelled, unless a save is in
        // progress, so a save is allowed to finish. A running expander is cancelled as well.
        if (!(this.status == PlaylistStatus.SAVING || this.storage == null || (!this.storage.isPending() && !this.storage.isRunning()))) {
            this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        if (intent != null) {
            String action = intent.getAction();
            Playlist newPlaylist;
            String filename;
            if ("com.mivorio.dev616728.app609321.Audio145644.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                newPlaylist = loadPlaylist(filename, maxAge);
                // Any cancellation signal wins over a successful load. In that case
                // currentPlaylist is left unchanged and CANCELLED_LOADING is reported.
                if (this.cancelled || ((this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev616728.app609321.Audio145644.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast goes out, so receivers
                        // can read it through getCurrentPlaylist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The STATUS extra here holds whatever loadPlaylist set, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev616728.app609321.Audio145644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("com.mivorio.dev616728.app609321.Audio145644.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the currently published playlist, so a LOAD must have
                // succeeded first or setCurrentPlaylist must have been called.
                Playlist plainPlaylist = currentPlaylist;
                if (plainPlaylist != null) {
                    String playlistId = plainPlaylist.playlistId;
                    int filesResId = intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. With SAVE_AFTER_EXPANDING set,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plainPlaylist.playlistId);
                        newPlaylist = null;
                    } else if (plainPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in a field so that a CANCEL handled on the main
                            // thread can stop it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(plainPlaylist.playlistId, plainPlaylist.title);
                            if (this.expander != null) {
                                // The four string arrays come from the resource ids passed as
                                // extras, and each one defaults to 0 when the extra is absent.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.description = plainPlaylist.description;
                                currentExpander.link = plainPlaylist.link;
                                currentExpander.author = plainPlaylist.author;
                                currentExpander.imageUrl = plainPlaylist.imageUrl;
                                newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                    // If the expander itself was cancelled, the result is discarded even when
                    // expand returned a playlist.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev616728.app609321.Audio145644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs only after the expanded playlist has been published
                            // and PLAYLIST_EXPANDED has been sent.
                            if (saveAfter) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else if (!this.cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev616728.app609321.Audio145644.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses the shared currentPlaylist. savePlaylist sets SAVING again and then
                // reports SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev616728.app609321.Audio145644.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here on the main thread because onHandleIntent processes queued intents
        // one at a time. The running job would otherwise only see CANCEL after it had finished.
        if (intent != null && "com.mivorio.dev616728.app609321.Audio145644.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on to the queue. Its branch in onHandleIntent does no
        // further work.
        return super.onStartCommand(intent, flags, startId);
    }
}
