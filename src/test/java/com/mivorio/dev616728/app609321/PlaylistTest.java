/*
 * Checks the playlist model through its builder: a PlaylistExpander reads four array resources and
 * builds a Playlist in which feed entries are expanded into episodes, while a broken or missing
 * body on the FeedServer makes build return null. The tests then round-trip a playlist through
 * PlaylistStorage and an AudioItem through a Parcel. They also walk the current index through
 * advance and moveToPrevious under each repeat mode and order. The describe helpers flatten every
 * compared field into one pipe-separated string, so a single assertEquals covers them all.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created before each test and stopped after it, so no test sees a body set by another; only
     * the first test changes body to alter what build returns.
     */
    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The four arguments are array resource ids passed in this order to loadFromResources; every
     * playlist built here gets the id "id" and the title "Sounds".
     */
    private Playlist.PlaylistExpander expander(int files, int titles, int descriptions, int types) {
        return new Playlist.PlaylistExpander("id", "Sounds").loadFromResources(app, files, titles, descriptions, types);
    }

    private Playlist audio145606() {
        return expander(R.array.Audio145606_track_files, R.array.Audio145606_track_titles,
                R.array.Audio145606_track_descriptions, R.array.Audio145606_track_types).build();
    }

    /**
     * Joins seven fields in a fixed order with '|'; a null field prints as the text "null", as the
     * expected strings in the first test show.
     */
    private static String describe(AudioItem item) {
        return item.uri + "|" + item.title + "|" + item.description + "|" + item.artist + "|" + item.album + "|"
                + item.year + "|" + item.trackType;
    }

    /**
     * A header line of playlist fields, including the current index, is followed by one line per
     * item in index order, so equal strings mean equal order as well as equal items.
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.playlistId + "|" + playlist.title + "|" + playlist.description
                + "|" + playlist.author + "|" + playlist.imageUrl + "|" + playlist.link + "|" + playlist.ownerClassName
                + "|" + playlist.assetFolder + "|" + playlist.source + "|" + playlist.playlistOrder + "|"
                + playlist.repeatMode + "|" + playlist.getCurrentIndex());
        for (int i = 0; i < playlist.size(); i++) {
            text.append("\n").append(describe(playlist.getItem(i)));
        }
        return text.toString();
    }

    @Test
    public void feedEntriesAreReplacedByTheirEpisodes() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio145606_track_types, R.array.Audio145606_track_files));
        Playlist playlist = audio145606();
        // Five items after expansion; items 3 and 4 are the episodes, with Episode 2 placed before
        // Episode 1.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(1).isAsset());
        assertTrue(playlist.getItem(2).trackType.isLiveStream());
        assertEquals("http://podcast.example.com/e2.mp3|Episode 2|Second|Ann|Example Podcast|2024|URL",
                describe(playlist.getItem(3)));
        // A missing artist and year stay null rather than empty, which describe prints as "null".
        assertEquals("http://podcast.example.com/e1.mp3|Episode 1|First|null|Example Podcast|null|URL",
                describe(playlist.getItem(4)));
        assertTrue(playlist.getItem(4).isDownloadable());
        // A malformed document, and then no body at all, each make build return null instead of a
        // partial playlist.
        server.body = "<rss></channel>";
        assertNull(audio145606());
        server.body = null;
        assertNull(audio145606());
    }

    @Test
    public void storageAndParcelKeepEveryFieldTheScreensRead() throws Exception {
        Playlist.PlaylistExpander expander = expander(R.array.Audio145611_track_files,
                R.array.Audio145611_track_titles, R.array.Audio145611_track_descriptions,
                R.array.Audio145611_track_types);
        // Every optional header field gets a non-default value, so losing any one of them in
        // storage shows up as a describe mismatch.
        expander.description = "All sounds";
        expander.author = "Mivorio";
        expander.imageUrl = "http://example.com/a.png";
        expander.link = "http://example.com";
        expander.ownerClassName = "Audio145611";
        expander.playlistOrder = Playlist.PlaylistOrder.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = expander.build();
        // assetFolder and the current index are set on the built playlist, and the artist, album
        // and year on an item after build, to check that these also survive save and load.
        playlist.assetFolder = "sounds";
        playlist.setCurrentIndex(2);
        AudioItem item = playlist.getItem(1);
        item.artist = "Ann";
        item.album = "Tones";
        item.year = "2024";
        new Playlist.PlaylistStorage(playlist).save(app, "r.json");
        // A second storage object loads the same file, so the loaded playlist comes only from what
        // was written.
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, "r.json");
        Playlist loaded = storage.toPlaylist(app);
        assertEquals(describe(playlist), describe(loaded));
        assertTrue(loaded.isSamePlaylist(playlist));
        // item and the uri come from the original playlist, so these lookups succeed on the loaded
        // copy only if matching does not require the same object.
        assertEquals(1, loaded.indexOfItem(item));
        assertEquals(2, loaded.indexOfUri(playlist.getItemUri(2)));

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is rewound to 0 before
        // reading.
        parcel.setDataPosition(0);
        assertEquals(describe(item), describe(AudioItem.CREATOR.createFromParcel(parcel)));
    }

    @Test
    public void advanceFollowsRepeatModeAndShuffledOrder() {
        Playlist playlist = expander(R.array.Audio145613_track_files, R.array.Audio145613_track_titles,
                R.array.Audio145613_track_descriptions, R.array.Audio145613_track_types).build();
        int last = playlist.size() - 1;
        playlist.setCurrentIndex(last);
        // At the last index an AUTOMATIC advance returns false under the initial repeat mode,
        // while a MANUAL advance wraps to 0.
        assertFalse(playlist.advance(Playlist.PlaylistAddMode.AUTOMATIC));
        assertTrue(playlist.advance(Playlist.PlaylistAddMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index at 0 on an automatic advance, yet the call still returns true.
        assertTrue(playlist.advance(Playlist.PlaylistAddMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // moveToPrevious from index 0 wraps to the last index.
        assertTrue(playlist.moveToPrevious());
        assertEquals(last, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.PlaylistAddMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // Under SHUFFLE with ALL_TRACKS, size automatic advances must visit every index exactly
        // once, because the set ends with size distinct values.
        playlist.playlistOrder = Playlist.PlaylistOrder.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            playlist.advance(Playlist.PlaylistAddMode.AUTOMATIC);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(playlist.size(), played.size());
        // hasSameOrder is true against itself and false against a playlist built from different
        // resources.
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(audio145606()));
    }
}
