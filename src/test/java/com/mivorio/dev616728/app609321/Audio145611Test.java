/*
 * Robolectric tests for this screen's list, controls, seek bar, shuffle and repeat, sharing, track
 * info dialog, sound setting and refresh. Every media source reports a 5000 ms duration. The tests
 * read service state through getCurrentItem, isPlaying and similar calls, and read the list
 * through titles. The rows are Chime, Horn, Click, Example Radio, Episode 2, Episode 1, and Chime
 * is current on opening. The h1000dp qualifier sets a 1000dp screen height; because titles reads
 * only child views, all six rows must be laid out for its checks to pass.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Audio145611 as the launcher opens it; the test hands each service the intents the screen starts.
@Config(qualifiers = "h1000dp")
public class Audio145611Test extends AudioScreenTestBase<Audio145611> {
    public Audio145611Test() {
        super(Audio145611.class);
    }

    @Override
    protected void feedMedia() {
        // Every data source gets MediaInfo(5000, 0), a 5000 ms duration, so the total shows 0:05
        // and a seek to 3100 ms is in range.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
    }

    /**
     * Joins the title of each child row with a trailing comma, e.g. Chime,Horn,; unlike
     * getItemCount, it counts only rows that exist as views.
     */
    private String titles() {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.append(text(list().getChildAt(i), R.id.title)).append(',');
        }
        return titles.toString();
    }

    @Test
    public void listsTheTracksAndPlaysTheFirstThenATappedOne() {
        assertEquals("Chime,Horn,Click,Example Radio,Episode 2,Episode 1,", titles());
        assertEquals("Chime", service.getCurrentItem().title);
        assertEquals("Chime 0:05", text(R.id.track_title) + " " + text(R.id.time_total));
        list().getChildAt(1).performClick();
        // runServices hands the tap's intent to the service before its state is checked.
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Horn", service.getCurrentItem().title);
        assertEquals("Horn", text(R.id.track_title));
    }

    @Test
    public void controlsAndSeekBarDriveTheService() {
        click(R.id.pause);
        assertTrue(service.isPaused());
        // Pausing shows the play button; playing hides it again with GONE.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Horn", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", service.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, and runServices then
        // delivers the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3100, true);
        runServices();
        assertEquals(3100, service.getCurrentPosition());
        // 3100 ms shows as 0:03, in whole seconds only.
        assertEquals("0:03", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping clears the track title.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndPreferences() {
        click(R.id.indicator_shuffle);
        // Each indicator click changes one setting and confirms it in a toast.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        // The first repeat click gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The menu items set both modes directly, replacing the indicator choices.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylistOrder());
        // Both modes are stored by enum name under REPEAT_MODE and PLAYLIST_MODE.
        assertEquals("ALL_TRACKS SEQUENTIAL", preference("REPEAT_MODE") + " " + preference("PLAYLIST_MODE"));
    }

    @Test
    public void shareSendsTheNowPlayingTextAndGotoCurrentTrackTells() {
        menu(R.id.share);
        // For a non-stream track the shared text is just the title; for the stream row at 3 it
        // adds the stream URL.
        assertEquals("Listening to Chime", sharedText());
        // Second argument 4 is the share choice from the row's context menu.
        context(3, 4);
        assertEquals("Listening to Example Radio http://stream.example.com:8000/", sharedText());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the track info dialog for a row and returns its scroll view, which the text checks
     * search.
     */
    private View infoView(int row) throws Exception {
        return trackInfoDialog(row).findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoShowsAStreamsStatusOnceItHasOneAnAssetsTagsOrAToast() throws Exception {
        View info = infoView(3);
        // The title text joins the stream name and the server status's song, Band - Song, with a
        // blank line between them.
        assertEquals("Example Radio\n\nBand - Song", text(info, R.id.title_text));
        // The listener counts come from the status page the test server serves.
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        // A status page with no comma-separated line hides the SHOUTcast text.
        server.status = "<html><body>busy</body></html>";
        assertEquals(View.GONE, infoView(3).findViewById(R.id.shoutcast_text).getVisibility());
        screen.removeDialog(2);
        // Even with a status line titled Later, the title text shows only the stream name.
        server.status = "<html><body>1,1,1,1,1,1,Later</body></html>";
        assertEquals("Example Radio", text(infoView(3), R.id.title_text));
        screen.removeDialog(2);

        // Only the artist tag is registered for the data source asset, so the album line is
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        info = infoView(0);
        assertEquals("Chime Artist A soft chime.", text(info, R.id.title_text) + " " + text(info, R.id.artist_text)
                + " " + text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        // The info dialog above has id 2, as the removeDialog calls show; showing id 3 ends in the
        // failure toast once the services run.
        screen.showDialog(3);
        runServices();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws Exception {
        // Storage is mounted and write-settings access is denied, so the first positive click
        // leads to the system settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        context(1, 1);
        clickPositive();
        // The peek confirms settings was started for a result, which receiveResult answers below.
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The rationale is enabled before the settings result returns, so a second positive click
        // is needed before the storage permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        clickPositive();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest();
        assertEquals("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_SET",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        // Row 3 is the stream, which the screen refuses to set as a sound.
        context(3, 1);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        // With access granted, no dialogs appear: choice 2 sets Click as the notification sound
        // and choice 3 sets Chime as the alarm.
        context(2, 2);
        context(0, 3);
        StringBuilder set = new StringBuilder();
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            // Each default's media row is queried for its DISPLAY_NAME.
            try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                    new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                row.moveToFirst();
                set.append(row.getString(0)).append(' ');
            }
        }
        // Ringtone horn.ogg from row 1, notification click.wav from row 2, alarm chime.ogg from
        // row 0.
        assertEquals("horn.ogg click.wav chime.ogg ", set.toString());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Renaming Episode 2 in the feed shows that refresh reads the feed again, keeping the same
        // slot.
        server.body = FeedServer.FEED.replace("Episode 2", "Episode 3");
        menu(R.id.refresh);
        assertEquals("Chime,Horn,Click,Example Radio,Episode 3,Episode 1,", titles());
    }
}
