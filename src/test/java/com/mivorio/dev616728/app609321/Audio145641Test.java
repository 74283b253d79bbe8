/*
 * Robolectric tests for this screen, where Horn plays on opening, row 1 is Chime, row 2 Bell, row
 * 3 Example Radio and row 4 Episode 2. Unlike the other screen tests, its sound test sets no
 * storage rationale and begins without mounted storage, so it also checks the no-storage and
 * live-stream toasts.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

// Audio145641, opened from the launcher, with the services it starts run as Android would run them.
public class Audio145641Test extends AudioScreenTestBase<Audio145641> {
    public Audio145641Test() {
        super(Audio145641.class);
    }

    @Test
    public void trackListShowsAndTheControlsDriveTheService() {
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Episode 2", text(list().getChildAt(4), R.id.title));
        // Horn plays on opening, with a total time of 1:30.
        assertEquals("Playing Horn 1:30", service.getPlayerState() + " " + text(R.id.track_title) + " " + text(R.id.time_total));
        list().getChildAt(1).performClick();
        runServices();
        assertEquals("Playing Chime", service.getPlayerState() + " " + text(R.id.track_title));
        checkPausePlayAndSeek();
        click(R.id.next);
        // Next from Chime at row 1 reaches Bell at row 2, and two prev steps return to Horn at row
        // 0.
        assertEquals("Playing Bell", service.getPlayerState() + " " + text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Playing Horn", service.getPlayerState() + " " + text(R.id.track_title));
        menu(R.id.stop);
        assertEquals("Stopped  0:00", service.getPlayerState() + " " + text(R.id.track_title) + " " + text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndReachTheService() {
        // This screen passes the repeat toast text where the other screens pass null.
        checkShuffleAndRepeat("Repeating the current track");
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        checkShare("Horn", 4);
    }

    @Test
    public void streamTrackInfoShowsItsShoutcastStatusAndAFailureItsToast() throws Exception {
        checkStreamTrackInfoAndFailureToast(3);
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndDescription() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        // Row 0 is Horn on this screen.
        assertEquals("Horn|Ann|A low horn blast.|", trackInfo(0));
    }

    @Test
    public void soundsAreSetThroughTheSettingsAndStorageDialogs() throws Exception {
        // Only write-settings access is denied; with no rationale set, the storage permission is
        // requested as soon as settings returns, with no second positive click.
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        context(0, 1);
        clickPositive();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest();
        // Storage isn't mounted yet, so setting the ringtone ends in this toast.
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3, the stream, is refused as the notification sound, and the alarm is still unset.
        context(3, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Row 2, Bell, set as the alarm, must be a byte copy of bell.ogg.
        context(2, 3);
        try (InputStream copy = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
                InputStream asset = app.getAssets().open("bell.ogg")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void refreshReadsTheFeedAgainAndGoToCurrentTrackTellsThereIsNone() {
        // Removes every item element whose title starts with Episode 1, up to the nearest closing
        // tag; because . doesn't match line breaks, each such item must sit on one line, and
        // removing it shrinks the list to five rows.
        server.body = FeedServer.FEED.replaceAll("<item><title>Episode 1.*?</item>", "");
        menu(R.id.refresh);
        assertEquals(5, list().getAdapter().getItemCount());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
