/*
 * Runs one set of checks against ten playlist-manager services, one per screen number, each built
 * by class name. onHandleIntent is invoked reflectively, so each job runs to its end on the test
 * thread. run then reports the status the job stored in the screen's shared preferences, followed
 * by the broadcasts it sent. A FeedServer per test answers the feed that EXPAND fetches, and the
 * services' static current-playlist accessors and status queries are found by signature rather
 * than by name.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this prefix for every screen, while actions, broadcasts and preferences
     * use the per-screen prefix.
     */
    private static final String EXTRA = "com.mivorio.dev616728.app609321.PlaylistManager.extra.";
    private static final long DAY = 86400000L;

    /**
     * Each parameter set is labelled Audio plus the screen number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : "145606 145611 145613 145614 145626 145639 145641 145642 145644 145645".split(" ")) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;
    private final String prefix;
    private Service manager;
    private FeedServer server;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // Names the screen's actions and broadcasts, and the shared preferences file that holds
        // STATUS.
        prefix = "com.mivorio.dev616728.app609321.Audio" + screen + ".PlaylistManager";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The class name is Audio, the screen number and _PlaylistManager; create runs the
        // service's onCreate.
        manager = Robolectric.buildService((Class<? extends Service>) Class.forName(
                "com.mivorio.dev616728.app609321.Audio" + screen + "_PlaylistManager")).create().get();
        // A new server per test, stopped in tearDown so its proxy settings do not leak into later
        // tests.
        server = new FeedServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix + ".action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAge) {
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Every screen expands from Audio145606's track arrays and saves the result under the given
     * filename.
     */
    private Intent expand(String filename) {
        return intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio145606_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio145606_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio145606_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio145606_track_types);
    }

    // The stored status, then the broadcasts the job sent.
    private String run(Intent intent) throws Exception {
        // Earlier broadcasts are counted first, so only this job's are reported.
        int before = shadowOf(app).getBroadcastIntents().size();
        Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        // STATUS falls back to an empty string when nothing is stored.
        StringBuilder result = new StringBuilder(app.getSharedPreferences(prefix, 0).getString("STATUS", ""));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent broadcast : sent.subList(before, sent.size())) {
            // Strips the prefix and ".broadcast.", so the result reads like "FRESH
            // PLAYLIST_LOADED".
            result.append(' ').append(broadcast.getAction().substring(prefix.length() + ".broadcast.".length()));
        }
        return result.toString();
    }

    /**
     * Returns the first static declared method found with exactly this return type and these
     * parameter types, or fails the test when there is none.
     */
    private Method method(Class<?> returns, Class<?>... parameters) {
        for (Method method : manager.getClass().getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no static " + returns);
    }

    private Playlist current() throws Exception {
        return (Playlist) method(Playlist.class).invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        method(void.class, Playlist.class).invoke(null, playlist);
    }

    /**
     * Builds a playlist from the app's resources under the Audio145606 id, used as the base for
     * expanding and saving.
     */
    private static Playlist master() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.playlistId = "Audio145606/playlist";
        return expander.build();
    }

    @Test
    public void loadTellsFreshFromStaleMissingAndBrokenFiles() throws Exception {
        // An empty filename counts as a load error with an ERROR broadcast, while a missing file
        // is NOT_FOUND.
        assertEquals("ERROR_LOADING ERROR", run(intent("LOAD", "")));
        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED", run(intent("LOAD", "none.json")));
        new Playlist.PlaylistStorage(master()).save(app, "p.json");
        assertEquals("FRESH PLAYLIST_LOADED", run(intent("LOAD", "p.json")));
        assertEquals("Audio145606/playlist", current().playlistId);
        File file = app.getFileStreamPath("p.json");
        // A file two days old against a one-day limit is stale, while a max age of 0 loads it
        // anyway.
        file.setLastModified(System.currentTimeMillis() - 2 * DAY);
        assertEquals("STALE PLAYLIST_NOT_LOADED", run(load("p.json", DAY)));
        assertEquals("FRESH PLAYLIST_LOADED", run(load("p.json", 0)));
        // A modification time two days ahead also counts as stale under the one-day limit.
        file.setLastModified(System.currentTimeMillis() + 2 * DAY);
        assertEquals("STALE PLAYLIST_NOT_LOADED", run(load("p.json", DAY)));
        // Unparsable content gives ERROR_LOADING but broadcasts PLAYLIST_NOT_LOADED, not ERROR.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{broken");
        }
        assertEquals("ERROR_LOADING PLAYLIST_NOT_LOADED", run(intent("LOAD", "p.json")));
    }

    @Test
    public void expandAddsTheFeedEpisodesAndSavesTheResult() throws Exception {
        // Expanding with no current playlist fails before any fetch.
        setCurrent(null);
        assertEquals("ERROR_EXPANDING ERROR", run(expand("e.json")));
        setCurrent(master());
        // Expansion fetches the feed through the proxy, appends its episodes and saves, sending
        // the expanded and saved broadcasts in that order.
        assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand("e.json")));
        // Index 3 holds the feed's first enclosure, the Episode 2 file.
        assertEquals("http://podcast.example.com/e2.mp3", current().getItemUri(3));
        // Clearing the current playlist first shows that the loaded five-item playlist comes from
        // the saved file.
        setCurrent(null);
        assertEquals("FRESH PLAYLIST_LOADED", run(intent("LOAD", "e.json")));
        assertEquals(5, current().size());
        // A 404 from the feed ends expansion with an error.
        server.body = null;
        assertEquals("ERROR_EXPANDING ERROR", run(expand("e.json")));
    }

    @Test
    public void saveWritesWhatALaterLoadReadsBack() throws Exception {
        setCurrent(null);
        assertEquals("ERROR_SAVING ERROR", run(intent("SAVE", "s.json")));
        // A playlist built from Audio145611's arrays checks that the title and item URIs come back
        // after a save and a load.
        setCurrent(new Playlist.PlaylistExpander("Audio145611/playlist", "Sounds").loadFromResources(app,
                R.array.Audio145611_track_files, R.array.Audio145611_track_titles,
                R.array.Audio145611_track_descriptions, R.array.Audio145611_track_types).build());
        assertEquals("SAVED PLAYLIST_SAVED", run(intent("SAVE", "s.json")));
        setCurrent(null);
        assertEquals("FRESH PLAYLIST_LOADED", run(intent("LOAD", "s.json")));
        assertEquals("Sounds", current().title);
        assertEquals("horn.ogg", current().getItemUri(1));
    }

    @Test
    public void cancelStopsARunningExpandAndLaterLoads() throws Exception {
        setCurrent(master());
        // CANCEL arrives through onStartCommand on the server thread while the expand job waits
        // for the feed.
        server.onRequest = () -> manager.onStartCommand(new Intent(prefix + ".action.CANCEL"), 0, 1);
        assertEquals("CANCELLED_EXPANDING ERROR", run(expand("c.json")));
        // The cancel still applies to the next job: a LOAD of a freshly saved file reports
        // CANCELLED_LOADING.
        new Playlist.PlaylistStorage(master()).save(app, "c.json");
        assertEquals("CANCELLED_LOADING ERROR", run(intent("LOAD", "c.json")));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        // Writes each status name to STATUS and expects the static status reader, which takes a
        // ContextWrapper, to return it.
        for (PlaylistStatus status : PlaylistStatus.values()) {
            app.getSharedPreferences(prefix, 0).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, method(PlaylistStatus.class, ContextWrapper.class).invoke(null, app));
            // Every static boolean method is called with the app as a status query: each is true
            // for EXPANDING, those whose names contain Load are also true for LOADING, and those
            // containing Sav are also true for SAVING.
            for (Method query : manager.getClass().getDeclaredMethods()) {
                if (query.getReturnType() == boolean.class && Modifier.isStatic(query.getModifiers())) {
                    String name = query.getName();
                    boolean expected = status == PlaylistStatus.EXPANDING
                            || name.contains("Load") && status == PlaylistStatus.LOADING
                            || name.contains("Sav") && status == PlaylistStatus.SAVING;
                    assertEquals(name + " " + status, expected, query.invoke(null, app));
                }
            }
        }
    }
}
