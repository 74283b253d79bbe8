/*
 * Robolectric tests for this screen's list, playback controls, shuffle and repeat, sharing, track
 * info, sound setting and feed refresh. Most steps go through AudioScreenTestBase helpers, and
 * this class supplies the values that belong to this screen: five rows, Bell playing on opening,
 * and Episode 2 at row 3. The rows run Bell, Chime, Example Radio, Episode 2, which the next and
 * prev steps below bear out.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Audio145606, opened from the launcher, with the services it starts run as Android would run them.
public class Audio145606Test extends AudioScreenTestBase<Audio145606> {
    public Audio145606Test() {
        super(Audio145606.class);
    }

    @Override
    @Test
    public void upGoesBackToTheLauncher() {
        // Checks that ParentNavigator reports the screen reachable with "material" before the
        // shared up-navigation check runs.
        assertTrue(new MivorioActivity.ParentNavigator().isReachable(screen, "material"));
        super.upGoesBackToTheLauncher();
    }

    @Test
    public void trackListShowsAndTheControlsDriveTheService() {
        RecyclerView list = list();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Episode 2", text(list.getChildAt(3), R.id.title));
        // Bell plays on opening, with a total time of 1:30.
        assertEquals("Playing Bell 1:30",
                service.getPlayerState() + " " + text(R.id.track_title) + " " + text(R.id.time_total));
        list.getChildAt(1).performClick();
        // runServices lets the service act on the tap before its state is checked.
        runServices();
        assertEquals("Playing Chime", service.getPlayerState() + " " + text(R.id.track_title));
        checkPausePlayAndSeek();
        click(R.id.next);
        // Next from Chime, at row 1, lands on Example Radio at row 2.
        assertEquals("Playing Example Radio", service.getPlayerState() + " " + text(R.id.track_title));
        click(R.id.prev);
        // Two prev steps go back through Chime to Bell.
        click(R.id.prev);
        assertEquals("Playing Bell", service.getPlayerState() + " " + text(R.id.track_title));
        menu(R.id.stop);
        // After stop the title is empty, hence the double space, and the current time is back at
        // 0:00.
        assertEquals("Stopped  0:00",
                service.getPlayerState() + " " + text(R.id.track_title) + " " + text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndReachTheService() {
        // Null here, where Audio145641Test passes a repeat toast text.
        checkShuffleAndRepeat(null);
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        checkShare("Bell", 3);
    }

    @Test
    public void streamTrackInfoShowsItsShoutcastStatusAndAFailureItsToast() throws Exception {
        // 2 is Example Radio's row in the order traced above.
        checkStreamTrackInfoAndFailureToast(2);
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndDescription() throws Exception {
        // The shadow retriever answers the artist tag with Ann for the data source asset; Bell's
        // info at row 0 then shows its title, Ann and its description, with an empty last field.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        assertEquals("Bell|Ann|A short bell tone.|", trackInfo(0));
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionDialogs() throws Exception {
        // Write-settings access starts denied, so the first positive click leads to the system
        // settings screen.
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Mounted storage avoids the no-external-storage toast that Audio145641Test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The second argument picks the sound type, as the assertions below show: 1 ringtone, 3
        // alarm.
        context(0, 1);
        clickPositive();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the settings result arrives, so the screen finds it allowed on
        // return.
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // With the rationale enabled above, a second positive click comes before the storage
        // permission request.
        clickPositive();
        answerPermissionRequest();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast must be SetRingtoneService's success action.
        assertEquals("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_SET",
                sent.get(sent.size() - 1).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
                InputStream asset = app.getAssets().open("bell.ogg")) {
            // The stored ringtone must match the bell.ogg asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // With access already given, row 3, Episode 2, becomes the alarm with no further clicks,
        // copied from the feed server's /e2.mp3 body.
        context(3, 3);
        try (InputStream copy = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))) {
            assertArrayEquals(FeedServer.episode("/e2.mp3"), copy.readAllBytes());
        }
    }

    @Test
    public void refreshExpandsThePlaylistAndGoToCurrentTrackAnswers() {
        // NEWER_FEED adds an episode, growing the list from five rows to six, with Episode 3 now
        // at row 3.
        server.body = FeedServer.NEWER_FEED;
        menu(R.id.refresh);
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Episode 3", text(list().getChildAt(3), R.id.title));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
