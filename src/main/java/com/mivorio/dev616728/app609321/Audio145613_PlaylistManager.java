/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by the
 * LOAD, EXPAND, SAVE and CANCEL intent actions. Each step writes its status to a private
 * SharedPreferences file under "STATUS", so other components can ask isLoading, isExpanding or
 * isSaving without binding. Results go out as broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR). The loaded or expanded playlist lives in a static
 * field, and EXPAND and SAVE act on whatever it holds, so a LOAD or setCurrentPlaylist call must
 * come first. CANCEL is acted on in onStartCommand on the main thread, because queued intents wait
 * for the running one.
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

public class Audio145613_PlaylistManager
        extends IntentService {

    /**
     * Written by setStatus on the worker thread and read on the main thread in onDestroy, so it is
     * volatile; broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Reads the persisted status, so it works from any component even when the service isn't
     * running. It returns UNKNOWN when nothing was stored yet. A stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context_wrapper)
    {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences data=context_wrapper.getSharedPreferences(
                "com.mivorio.dev616728.app609321.Audio145613.PlaylistManager",MODE_PRIVATE);
        if ((data!=null)&&(data.contains("STATUS"))) {
            // The default is not reached, because contains was checked first.
            String status_string_data=data.getString("STATUS",PlaylistStatus.UNKNOWN.name());
            status=PlaylistStatus.valueOf(status_string_data);
        }
        return status;
    }

    public Audio145613_PlaylistManager ()
    {
        super("Audio145613_PlaylistManager");
    }

    /**
     * The loader and expander are replaced for each operation on the worker thread, and
     * onStartCommand and onDestroy reach them from the main thread to cancel the work in flight.
     */
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never reset here, so any LOAD or EXPAND that this instance handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance and receivers can fetch it through
     * getCurrentPlaylist after a LOADED or EXPANDED broadcast.
     */
    private static Playlist currentPlaylist;

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks report the
     * service busy during an expansion.
     */
    static boolean isLoading(ContextWrapper context_wrapper)
    {
        boolean result=false;

        PlaylistStatus status=readStatus(context_wrapper);
        result=((status==PlaylistStatus.LOADING)||
                (status==PlaylistStatus.EXPANDING));

        return result;
    }

    static boolean isExpanding(ContextWrapper context_wrapper)
    {
        boolean result=false;

        PlaylistStatus status=readStatus(context_wrapper);
        result=(status==PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSaving(ContextWrapper context_wrapper)
    {
        boolean result=false;

        PlaylistStatus status=readStatus(context_wrapper);
        result=((status==PlaylistStatus.SAVING)||
                (status==PlaylistStatus.EXPANDING));

        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist=playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * This runs on the main thread before the intent is queued. That lets CANCEL stop the loader
     * or expander while onHandleIntent is still blocked in them. CANCEL is still passed to super,
     * so it is queued too, and there onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int start_id)
    {
        if (intent!=null) {
            String action = intent.getAction();
            if ("com.mivorio.dev616728.app609321.Audio145613.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled=true;
                if (playlistLoader!=null) {
                    playlistLoader.state =Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (playlistExpander!=null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,start_id);
    }

    @Override
    public void onDestroy()
    {
        // A loader used by savePlaylist is left running while the status is SAVING, so destroying
        // the service does not abort a write. Loads and expansions that are pending or running are
        // cancelled.
        if ((status!=PlaylistStatus.SAVING)&&
                (playlistLoader !=null)&&(playlistLoader.isPending()||playlistLoader.isRunning())) {
            playlistLoader.state =Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if ((playlistExpander !=null)&&(playlistExpander.isPending()||playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent!=null) {
            String action=intent.getAction();
            if ("com.mivorio.dev616728.app609321.Audio145613.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename=intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
                // When the caller gives no max age, stored playlists older than one day are
                // rejected as STALE.
                long max_age_millisecs=intent.getLongExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
                if ((filename ==null)||("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING). The check below then treats a CANCEL from any source as
                    // overriding that result.
                    Playlist playlist=loadPlaylist(filename,max_age_millisecs);
                    if ((!cancelled)&&
                            ((playlistLoader==null)||(!playlistLoader.isCancelled()))&&
                            ((playlistExpander==null)||(!playlistExpander.isCancelled()))) {
                        if (playlist!=null) {
                            if (playlist!=null) {
                                Intent broadcast_intent=new Intent();
                                broadcast_intent.setAction("com.mivorio.dev616728.app609321.Audio145613.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver that calls
                                // getCurrentPlaylist on this broadcast already gets the new
                                // playlist.
                                setCurrentPlaylist(playlist);
                                broadcast_intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME",filename);
                                sendBroadcast(broadcast_intent);
                            }
                        } else {
                            Intent broadcast_intent=new Intent();
                            broadcast_intent.setAction("com.mivorio.dev616728.app609321.Audio145613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                            broadcast_intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS",status.name());
                            broadcast_intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME",filename);
                            sendBroadcast(broadcast_intent);
                        }
                    } else {
                        // Cancellation overrides the load result, and a playlist that was loaded
                        // anyway is discarded without becoming current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                }
            } else if ("com.mivorio.dev616728.app609321.Audio145613.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier LOAD or setCurrentPlaylist
                // call. Without one, this ends with ERROR_EXPANDING.
                Playlist playlist=getCurrentPlaylist();
                if (playlist==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                } else {
                    Playlist expanded_playlist=null;
                    // Captured now so the cancel and error broadcasts below can name the playlist.
                    String playlist_id =playlist.playlistId;

                    // All four extras must name string-array resources. A missing extra yields 0,
                    // which names no resource, so getStringArray would throw.
                    int files_res_id=intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILES_RES_ID",0);
                    int titles_res_id=intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TITLES_RES_ID",0);
                    int descriptions_res_id=intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    int track_types_res_id=intent.getIntExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    String filename=intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving. A null filename leaves it on, and
                    // savePlaylist then ends with ERROR_SAVING.
                    boolean save_after_expanding=("".equals(filename))?false:intent.getBooleanExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.playlistId);
                    } else if (playlist!=null) {
                        Resources resources=getResources();
                        if (resources!=null) {
                            // The new expander carries the source playlist's id, title and
                            // metadata, and build() turns the expanded tracks into a separate
                            // playlist object.
                            playlistExpander=new Playlist.PlaylistExpander(playlist.playlistId,playlist.title);
                            if (playlistExpander !=null) {
                                String[] files=resources.getStringArray(files_res_id);
                                String[] titles=resources.getStringArray(titles_res_id);
                                String[] descriptions=resources.getStringArray(descriptions_res_id);
                                String[] track_types=resources.getStringArray(track_types_res_id);
                                playlistExpander.description =playlist.description;
                                playlistExpander.link =playlist.link;
                                playlistExpander.author =playlist.author;
                                playlistExpander.imageUrl =playlist.imageUrl;
                                expanded_playlist=playlistExpander.expand(files,titles,descriptions,track_types).build();
                            }
                        }
                    }
                    // Cancellation is checked first, because a cancelled expansion may still have
                    // produced a partial result.
                    if ((playlistExpander !=null)&&(playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist_id);
                    } else if (expanded_playlist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded_playlist!=null) {
                            Intent broadcast_intent=new Intent();
                            broadcast_intent.setAction("com.mivorio.dev616728.app609321.Audio145613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, as in LOAD,
                            // and saving happens only after it. The status therefore moves from
                            // EXPANDED to SAVING to SAVED, and savePlaylist sends its own
                            // broadcast.
                            setCurrentPlaylist(expanded_playlist);
                            broadcast_intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID",expanded_playlist.playlistId);
                            sendBroadcast(broadcast_intent);
                        }
                        if (save_after_expanding) {
                            savePlaylist(expanded_playlist,filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlist_id);
                    }
                }
            } else if ("com.mivorio.dev616728.app609321.Audio145613.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist checks its inputs, so isSaving is true at once; null or
                // empty inputs then switch the status to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist=getCurrentPlaylist();
                String filename=intent.getStringExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist,filename);
            } else if ("com.mivorio.dev616728.app609321.Audio145613.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * The field is updated first because broadcastError reads it. commit() writes synchronously,
     * so readStatus in other components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status=status;
        SharedPreferences data=getSharedPreferences(
            "com.mivorio.dev616728.app609321.Audio145613.PlaylistManager",MODE_PRIVATE);
        if (data!=null) {
            SharedPreferences.Editor editor=data.edit();
            if (editor!=null) {
                editor.putString("STATUS",status.name());
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        Playlist playlist=null;
        // Replaces the shared loader so that CANCEL and onDestroy act on this load.
        playlistLoader =new Playlist.PlaylistStorage();
        if (playlistLoader !=null) {
            try {
                long loading_start_millisecs=System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if ((!playlistLoader.isCancelled()) &&
                        (!playlistLoader.hasFailed())) {
                    // The age is measured from when loading began. For example, with the one-day
                    // default of 86,400,000 ms, a playlist stamped 90,000,000 ms before the start
                    // gives that age, which is above the limit, so it is STALE and null is
                    // returned. A max age of zero or less turns the check off.
                    long age_millisecs=loading_start_millisecs-playlistLoader.timestampMillis;
                    // A positive max age rejects stored playlists that are too old or dated in the future.
                    if ((max_age_millisecs>0)&&((age_millisecs<0)||(age_millisecs>max_age_millisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist=playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Sends its own success or error broadcast. It is called both for SAVE and after an expansion
     * that asked to save.
     */
    private void savePlaylist(Playlist playlist,String filename)
    {
        if ((playlist==null)||(filename==null)||("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save runs through the shared loader field, which is why onDestroy checks for
            // SAVING before it cancels the loader.
            playlistLoader=new Playlist.PlaylistStorage(playlist);
            if (playlistLoader !=null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is reached only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast_intent=new Intent();
                    broadcast_intent.setAction("com.mivorio.dev616728.app609321.Audio145613.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME",filename);
                    sendBroadcast(broadcast_intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers call setStatus before this, as
     * every call here does. The FILENAME and PLAYLIST_ID extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename,String playlist_id)
    {
        Intent broadcast_intent=new Intent();
        broadcast_intent.setAction("com.mivorio.dev616728.app609321.Audio145613.PlaylistManager.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.STATUS",status.name());
        if (filename!=null) {
            broadcast_intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.FILENAME",filename);
        }
        if (playlist_id !=null) {
            broadcast_intent.putExtra("com.mivorio.dev616728.app609321.PlaylistManager.extra.PLAYLIST_ID",playlist_id);
        }
        sendBroadcast(broadcast_intent);
    }
}
