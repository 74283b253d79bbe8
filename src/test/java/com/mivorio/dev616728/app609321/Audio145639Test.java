/*
 * Robolectric tests for this screen, where Chime plays on opening, row 1 is Click, row 2 Horn, row
 * 3 Example Radio and row 4 Episode 2. Most checks go through AudioScreenTestBase helpers, called
 * with this screen's rows and titles.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Audio145639, opened from the launcher, with the services it starts run as Android would run them.
public class Audio145639Test extends AudioScreenTestBase<Audio145639> {
    public Audio145639Test() {
        super(Audio145639.class);
    }

    @Test
    public void trackListShowsAndTheControlsDriveTheService() {
        // Six rows, with Episode 2 at row 4.
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Episode 2", text(list().getChildAt(4), R.id.title));
        // Chime plays on opening, with a total time of 1:30.
        assertEquals("Playing Chime 1:30", service.getPlayerState() + " " + text(R.id.track_title) + " " + text(R.id.time_total));
        list().getChildAt(2).performClick();
        // Row 2 is Horn; runServices lets the service act on the tap.
        runServices();
        assertEquals("Playing Horn", service.getPlayerState() + " " + text(R.id.track_title));
        checkPausePlayAndSeek();
        click(R.id.next);
        // Next from Horn gives Example Radio, so it sits at row 3, the row passed to the stream
        // info check.
        assertEquals("Playing Example Radio", service.getPlayerState() + " " + text(R.id.track_title));
        click(R.id.prev);
        // One prev step returns to Horn.
        assertEquals("Playing Horn", service.getPlayerState() + " " + text(R.id.track_title));
        menu(R.id.stop);
        // Stop leaves an empty title, hence the double space, and a current time of 0:00.
        assertEquals("Stopped  0:00", service.getPlayerState() + " " + text(R.id.track_title) + " " + text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndReachTheService() {
        checkShuffleAndRepeat(null);
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        // Chime and row 4 are this screen's values for the shared share check.
        checkShare("Chime", 4);
    }

    @Test
    public void streamTrackInfoShowsItsShoutcastStatusAndAFailureItsToast() throws Exception {
        checkStreamTrackInfoAndFailureToast(3);
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndDescription() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        // Row 2, Horn, shows Ann as its artist, then its description.
        assertEquals("Horn|Ann|A low horn blast.|", trackInfo(2));
    }

    @Test
    public void soundsAreSetThroughThePermissionDialogs() throws Exception {
        // Settings access starts denied and the storage rationale is enabled, so three prompts
        // come before the first sound is set.
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 1 with choice 2 sets Click as the notification sound.
        context(1, 2);
        clickPositive();
        // Confirms settings was started for a result, which receiveResult then answers.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        clickPositive();
        answerPermissionRequest();
        // With access granted, choices 1 and 3 set the same row as ringtone and alarm with no
        // dialogs.
        context(1, 1);
        context(1, 3);
        // All three defaults must match the click.wav asset byte for byte.
        byte[] click = app.getAssets().open("click.wav").readAllBytes();
        for (int type : new int[] {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM}) {
            try (InputStream copy = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
                assertArrayEquals(click, copy.readAllBytes());
            }
        }
    }

    @Test
    public void refreshReadsTheFeedAgainAndGoToCurrentTrackAnswers() {
        // Renaming Episode 2 in the feed checks that refresh reads it again at row 4.
        server.body = FeedServer.FEED.replace("Episode 2", "Episode 3");
        menu(R.id.refresh);
        assertEquals("Episode 3", text(list().getChildAt(4), R.id.title));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
