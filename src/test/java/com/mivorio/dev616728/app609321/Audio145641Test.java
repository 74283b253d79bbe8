package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Audio145641, opened from the launcher, with the services it starts run as Android would run them.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio145641Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private AudioService service;
    private Audio145641_PlaylistManager manager;
    private SetRingtoneService ringtones;
    private Audio145641 screen;

    @Before
    public void open() throws Exception {
        server = new FeedServer();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(90000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example.com:8000/"),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        manager = Robolectric.buildService(Audio145641_PlaylistManager.class).create().get();
        ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.launcher_list)).performItemClick(Arrays.asList(
                app.getResources().getStringArray(R.array.launcher_classes)).indexOf(Audio145641.class.getName()));
        screen = Robolectric.buildActivity(Audio145641.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        runServices();
    }

    @After
    public void close() {
        server.stop();
    }

    // Runs each service the screen started, as Android would, until none is left.
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 0);
            } else if (name.equals(Audio145641_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                ringtones.onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
    }

    // Opens a row's context menu and picks its entry of the given group.
    private void context(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    @Test
    public void upGoesBackToTheLauncher() {
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trackListShowsAndTheControlsDriveTheService() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Episode 2", ((TextView) list.getChildAt(4).findViewById(R.id.title)).getText().toString());
        assertEquals("Playing Horn 1:30", service.getPlayerState() + " " + text(R.id.track_title) + " " + text(R.id.time_total));
        list.getChildAt(1).performClick();
        runServices();
        assertEquals("Playing Chime", service.getPlayerState() + " " + text(R.id.track_title));
        click(R.id.pause);
        assertEquals("Paused " + View.VISIBLE, service.getPlayerState() + " " + screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("Playing " + View.GONE, service.getPlayerState() + " " + screen.findViewById(R.id.play).getVisibility());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        runServices();
        assertEquals("30000 0:30", service.getCurrentPosition() + " " + text(R.id.time_current));
        click(R.id.next);
        assertEquals("Playing Bell", service.getPlayerState() + " " + text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Playing Horn", service.getPlayerState() + " " + text(R.id.track_title));
        menu(R.id.stop);
        assertEquals("Stopped  0:00", service.getPlayerState() + " " + text(R.id.track_title) + " " + text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndReachTheService() {
        SharedPreferences preferences = app.getSharedPreferences("com.mivorio.dev616728.app609321.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE SHUFFLE Shuffle is on", preferences.getString("PLAYLIST_MODE", "") + " "
                + service.getPlaylistOrder() + " " + ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL SEQUENTIAL", preferences.getString("PLAYLIST_MODE", "") + " " + service.getPlaylistOrder());
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK ONE_TRACK Repeating the current track", preferences.getString("REPEAT_MODE", "") + " "
                + service.getRepeatMode() + " " + ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS ALL_TRACKS", preferences.getString("REPEAT_MODE", "") + " " + service.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " Listening to Horn", share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        context(4, 4);
        runServices();
        assertEquals("Listening to Episode 2 (Ann, Example Podcast, 2024) http://podcast.example.com/e2.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private String trackInfo(int row) throws Exception {
        context(row, 6);
        screen.trackInfoTask.get();
        runServices();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() + "|" : "");
        }
        return shown.toString();
    }

    // Robolectric prepares a dialog only when it creates it: one track info dialog a test.
    @Test
    public void streamTrackInfoShowsItsShoutcastStatusAndAFailureItsToast() throws Exception {
        assertEquals("Example Radio\n\nBand - Song|Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps|A live radio stream.|", trackInfo(3));
        screen.showDialog(3);
        runServices();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndDescription() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        assertEquals("Horn|Ann|A low horn blast.|", trackInfo(0));
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void soundsAreSetThroughTheSettingsAndStorageDialogs() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        context(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context(3, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        context(2, 3);
        runServices();
        try (InputStream copy = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
                InputStream asset = app.getAssets().open("bell.ogg")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void refreshReadsTheFeedAgainAndGoToCurrentTrackTellsThereIsNone() {
        server.body = FeedServer.FEED.replaceAll("<item><title>Episode 1.*?</item>", "");
        menu(R.id.refresh);
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
