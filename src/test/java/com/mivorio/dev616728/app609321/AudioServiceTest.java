/*
 * Drives AudioService and SoundboardService under Robolectric by passing start intents straight to
 * onStartCommand and idling the main looper. It then checks the shadow media player, the shared
 * playlist, the broadcasts sent and the posted notification. Before each test a media-info
 * provider gives every data source a 5000 ms duration, one URL is set to fail with an IOException,
 * and a create listener stores each new player's shadow in player, so assertions always look at
 * the newest player. Each test gets a fresh service through bind, which also installs the
 * four-item playlist built in setUp.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.mivorio.dev616728.app609321.AudioService.PlayerState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix from which action, extra and broadcast names are built, e.g. P +
     * "extra.TRACK_INDEX".
     */
    private static final String P = "com.mivorio.dev616728.app609321.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced each time a player is created, so a test that needs an earlier player keeps it in a
     * local first and compares by identity.
     */
    private ShadowMediaPlayer player;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source reports a 5000 ms duration, which is what getDuration later returns.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
        // Setting this data source throws, which is how unplayableSourceBroadcastsError reaches
        // the error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/missing.mp3"), new IOException());
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // Four parallel arrays give one item per index: file, title, description and type, where
        // the type picks asset, url or stream handling; index 3 is the only stream.
        playlist = new Playlist.PlaylistExpander("list", "List").expand(
                new String[] {"bell.ogg", "/sdcard/two.mp3", "http://example.com/three.mp3", "http://example.com/live"},
                new String[] {"Bell", "Two", "Three", "Live"}, new String[] {"", "", "", ""},
                new String[] {"asset", "url", "url", "stream"}).build();
        // Only item 1 has an artist, so its text reads "Two (Artist)" while the others show just
        // their title.
        playlist.getItem(1).artist = "Artist";
    }

    /**
     * Creates the service, takes the instance held in its binder's serviceReference and hands it
     * the shared playlist, so the test and the service work on the same Playlist object.
     */
    private AudioService bind(Class<? extends AudioService> type) {
        AudioService created = Robolectric.buildService(type).create().get();
        AudioService service = (AudioService) ((ServiceBinder) created.onBind(
                new Intent(P + "audio.action.START"))).serviceReference.get();
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * A negative index leaves TRACK_INDEX out, as pause, stop, next and previous need; idling
     * afterwards runs posted work such as preparation and state broadcasts before the asserts.
     */
    private void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects, in send order, one extra from each broadcast with the given action, turning a
     * missing bundle or extra into "null"; e.g. a play yields "[Preparing, Playing]" for
     * STATE_CHANGED.
     */
    private List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras() != null
                        ? intent.getExtras().get(P + "extra." + extra) : null));
            }
        }
        return values;
    }

    /**
     * Reads notification id 1; null means nothing is posted or it was cancelled, as after stop.
     */
    private String notificationText() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        return notification == null ? null
                : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void playsTrackWithFocusNotificationAndBroadcasts() {
        AudioService service = bind(AudioService.class);
        // Index 1 is a local file path of type url.
        send(service, service.getPlayAction(), 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource("/sdcard/two.mp3"), player.getDataSource());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(PlayerState.Playing, playlist.playerState);
        // A state broadcast is sent on entering preparation and again on starting.
        assertEquals("[Preparing, Playing]", broadcasts("STATE_CHANGED", "STATE").toString());
        assertEquals("[Two (Artist)]", broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        // The text joins the title, the artist in brackets and the state in brackets.
        assertEquals("Two (Artist) (Playing)", notificationText());
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Playback requests lasting focus, AUDIOFOCUS_GAIN, rather than a transient hint.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
        // A url-typed item does not count as streaming; the stream type does, as index 3 shows
        // below.
        assertFalse(service.isStreaming());

        send(service, service.getPlayAction(), 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The duration comes from the media-info provider set in setUp.
        assertEquals(5000, service.getDuration());
        send(service, service.getPlayAction(), 3);
        assertTrue(service.isStreaming());
        // On a stream a seek leaves the reported position at 0.
        service.seekTo(1000);
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void seeksPausesResumesAndStops() {
        AudioService service = bind(AudioService.class);
        // Index 2 is an http URL; its player is kept to check later that resume reuses it.
        send(service, service.getPlayAction(), 2);
        ShadowMediaPlayer first = player;
        // The seek completes on the looper, so idling is needed before the position and the
        // POSITION_CHANGED broadcast appear.
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("[1500]", broadcasts("POSITION_CHANGED", "SEEK_POSITION").toString());

        send(service, service.getPauseAction(), -1);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertTrue(service.isPaused());
        // Item 2 has no artist, so only the title and state appear.
        assertEquals("Three (Paused)", notificationText());
        // Playing the current index while paused resumes the same player at 1500 instead of
        // reloading it.
        send(service, service.getPlayAction(), 2);
        assertSame(first, player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(1500, service.getCurrentPosition());

        // Stop releases the player to END, clears the current track and removes the notification.
        send(service, service.getStopAction(), -1);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertNull(notificationText());
    }

    @Test
    public void nextAndPreviousFollowThePlaylist() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        // Next from index 0 moves to 1 and starts it.
        send(service, service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Previous from 1 goes to 0, and a second previous wraps to the last index, 3, which the
        // playlist's current index also reflects.
        send(service, service.getPreviousAction(), -1);
        send(service, service.getPreviousAction(), -1);
        assertSame(playlist.getItem(3), service.getCurrentItem());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndOrder() {
        AudioService service = bind(AudioService.class);
        // ONE_TRACK replays the same item on completion with a newly created player, checked by
        // comparing against first.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        ShadowMediaPlayer first = player;
        player.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(first != player && service.isPlaying());

        // ALL_TRACKS wraps from the last index, 3, to 0 on completion.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 3);
        player.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // Reshuffles until the item after index 0 is not 1, the sequential successor, so the final
        // assertion can only pass if completion follows the shuffled order; each try resets the
        // current index to 0 before advancing.
        playlist.playlistOrder = Playlist.PlaylistOrder.SHUFFLE;
        int expected;
        do {
            playlist.shuffle();
            playlist.setCurrentIndex(0);
            playlist.advance(Playlist.PlaylistAddMode.AUTOMATIC);
            expected = playlist.getCurrentIndex();
        } while (expected == 1);
        // The current index goes back to 0 so completion advances from the same point the loop
        // measured.
        playlist.setCurrentIndex(0);
        player.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist.getItem(expected), service.getCurrentItem());

        playlist.playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
        // With repeat off and sequential order, completion on the last item stops playback, and
        // this holds without idling the looper.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 3);
        player.invokeCompletionListener();
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableSourceBroadcastsError() {
        // Points item 2 at the source set to fail in setUp.
        playlist.getItem(2).uri = "http://example.com/missing.mp3";
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        // The message is "Unable to play " followed by the item's title.
        assertEquals("[Unable to play Three]", broadcasts("ERROR", "ERROR_MESSAGE").toString());
    }

    @Test
    public void soundboardActions() {
        // SoundboardService is driven by its own soundboard.action names rather than the
        // get...Action accessors.
        AudioService service = bind(SoundboardService.class);
        String action = P + "soundboard.action.";
        send(service, action + "PLAY", 0);
        assertEquals("Bell (Playing)", notificationText());
        // PLAY with no index restarts the current item from 0 instead of resuming at 800.
        player.setCurrentPosition(800);
        send(service, action + "PLAY", -1);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());

        send(service, action + "PAUSE", -1);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // PAUSE_IF_PLAYING does nothing while paused; PLAY_IF_PAUSED then resumes, and the next
        // PAUSE_IF_PLAYING pauses again.
        send(service, action + "PAUSE_IF_PLAYING", -1);
        send(service, action + "PLAY_IF_PAUSED", -1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        send(service, action + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(service, action + "PLAY_IF_PAUSED", -1);

        // SKIP moves to item 1; completion then stays on that item rather than advancing, and
        // REWIND goes back to item 0.
        send(service, action + "SKIP", -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        player.invokeCompletionListener();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service, action + "REWIND", -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        send(service, action + "STOP", -1);
        assertTrue(service.isStopped());
        // The URL action plays the intent's data URI directly, and the notification shows that URI
        // in place of a title.
        service.onStartCommand(new Intent(action + "URL", Uri.parse("http://example.com/clip.mp3")), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource("http://example.com/clip.mp3"), player.getDataSource());
        assertEquals("http://example.com/clip.mp3 (Playing)", notificationText());
    }
}
