/*
 * Runs playlist load, save and expand jobs in the background and reports each outcome as a
 * broadcast carrying filename, status or playlist-id extras. The playlist being worked on lives in
 * a static field: a load or expand fills it, and a save or a later expand reads it. Each step
 * writes its status both to a field and to shared preferences, so other components can query it
 * through the static helpers. Work runs one intent at a time on the IntentService worker thread. A
 * CANCEL is seen first in onStartCommand on the main thread, which flags the running loader or
 * expander through the volatile fields.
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

public class Audio145611_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance. It is replaced on a successful load or
     * expand, and can also be set from outside through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; the same holds for the three fields below.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStorage loader;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared within this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, used for the STATUS extra of error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio145611_PlaylistManager() {
        super("Audio145611_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, fails to load, is too old or the load is cancelled,
     * and sets the matching status in each case except cancellation. On cancellation the status
     * stays as the caller left it, and onHandleIntent detects the cancel itself.
     */
    private Playlist loadPlaylist(String filename, long maxDiscardAgeMillisecs) {
        long playlistAge;
        Playlist p = null;
        // Kept in the field so a CANCEL or onDestroy on the main thread can mark this load
        // cancelled while it runs.
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        playlistAge = now - loader.timestampMillis;
                        // A stored playlist older than the allowed age (or dated in the future) is not used
                        if (maxDiscardAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxDiscardAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            p = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * A null playlist or a null or empty filename skips storage and falls through to ERROR_SAVING
     * with an error broadcast. An IOException takes the same tail after its stack trace is
     * printed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this storage object alone, so a save in
            // progress is not marked cancelled.
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bc = new Intent();
                bc.setAction("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bc.addCategory(Intent.CATEGORY_DEFAULT);
                bc.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bc);
                // Returning here keeps a successful save from reaching the error tail below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before anything is persisted, so broadcastError sees the new status even if
     * preferences are unavailable. commit() writes synchronously, so getStatus called after this
     * returns reads the new value.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager", MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
            editor.putString("STATUS", ps.name());
            editor.commit();
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status first. Null
     * filename or playlist-id arguments are simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bc = new Intent();
        bc.setAction("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bc.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bc.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(bc);
    }

    /**
     * These helpers read the persisted status rather than a service field, so any component with a
     * context can call them without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, since an expand can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when preferences are unavailable or no status has been stored yet. The
     * stored string must be a constant name, as setStatus writes it, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager", MODE_PRIVATE);
        if (sp == null) {
            return ps;
        }
        if (sp.contains("STATUS")) {
            ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio145611_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    @Override
    public void onDestroy() {
        // An in-progress save is not interrupted; only a pending or running load is marked
        // cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a job the worker is
     * still running. The intent is still passed to super and queued, which is why onHandleIntent
     * has an empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            final String action = intent.getAction();
            if ("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the caller gives no maximum age.
                final long maxDiscardAgeMillisecs = intent.getLongExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxDiscardAgeMillisecs);
                    // Cancellation from any of three sources wins over a result, so a playlist
                    // that loaded but was cancelled is dropped.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent bc = new Intent();
                            bc.setAction("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers calling
                            // getLoadedPlaylist get this playlist. The status stays FRESH, as
                            // loadPlaylist set it.
                            loadedPlaylist = playlist;
                            bc.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bc);
                        }
                    }
                    else {
                        Intent bc = new Intent();
                        bc.setAction("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, letting receivers tell apart
                        // why nothing was loaded.
                        bc.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS", status.name());
                        bc.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bc);
                    }
                }
            }
            else if ("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds, which may be null; savePlaylist turns
                // that into ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.playlistId;
                    // Ids that are absent from the intent default to 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expansion succeeds.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // Checked before the expansion starts, so an earlier cancel skips the resource
                    // reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a CANCEL can stop it mid-expansion. The id
                            // and title come from the loaded playlist, and the other metadata is
                            // copied just below.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                // The four string arrays are passed together, and build() produces
                                // the playlist that replaces the loaded one.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancel is reported even if expand returned a playlist, and that
                    // playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent bc = new Intent();
                            bc.setAction("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist is replaced before the broadcast and before the
                            // optional save, so both see the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            bc.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                            sendBroadcast(bc);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With nothing loaded there is no playlist id, so the error broadcast carries
                    // neither id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev616728.app609321.Audio145611.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled by onStartCommand()
            }
        }
    }
}
