package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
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
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Audio145606, opened from the launcher, with the services it starts run as Android would run them.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio145606Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private AudioService service;
    private Audio145606_PlaylistManager manager;
    private Audio145606 screen;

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
        manager = Robolectric.buildService(Audio145606_PlaylistManager.class).create().get();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.launcher_list)).performItemClick(0);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio145606.class, started).setup().get();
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
            } else if (name.equals(Audio145606_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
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
        assertTrue(new MivorioActivity.ParentNavigator().isReachable(screen, "material"));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trackListShowsAndTheControlsDriveTheService() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Episode 2", ((TextView) list.getChildAt(3).findViewById(R.id.title)).getText().toString());
        assertEquals("Playing Bell 1:30",
                service.getPlayerState() + " " + text(R.id.track_title) + " " + text(R.id.time_total));
        list.getChildAt(1).performClick();
        runServices();
        assertEquals("Playing Chime", service.getPlayerState() + " " + text(R.id.track_title));
        click(R.id.pause);
        assertEquals("Paused " + View.VISIBLE,
                service.getPlayerState() + " " + screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("Playing " + View.GONE,
                service.getPlayerState() + " " + screen.findViewById(R.id.play).getVisibility());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        runServices();
        assertEquals("30000 0:30", service.getCurrentPosition() + " " + text(R.id.time_current));
        click(R.id.next);
        assertEquals("Playing Example Radio", service.getPlayerState() + " " + text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Playing Bell", service.getPlayerState() + " " + text(R.id.track_title));
        menu(R.id.stop);
        assertEquals("Stopped  0:00",
                service.getPlayerState() + " " + text(R.id.track_title) + " " + text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndReachTheService() {
        SharedPreferences preferences = app.getSharedPreferences("com.mivorio.dev616728.app609321.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE SHUFFLE Shuffle is on", preferences.getString("PLAYLIST_MODE", "") + " "
                + service.getPlaylistOrder() + " " + ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL SEQUENTIAL",
                preferences.getString("PLAYLIST_MODE", "") + " " + service.getPlaylistOrder());
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK ONE_TRACK", preferences.getString("REPEAT_MODE", "") + " " + service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS ALL_TRACKS",
                preferences.getString("REPEAT_MODE", "") + " " + service.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " Listening to Bell",
                share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        context(3, 4);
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
                + "Max listeners: 100\nBitrate: 128 kbps|A live radio stream.|", trackInfo(2));
        screen.showDialog(3);
        runServices();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndDescription() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        assertEquals("Bell|Ann|A short bell tone.|", trackInfo(0));
    }

    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setCanWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionDialogs() throws Exception {
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context(0, 1);
        clickPositive();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        clickPositive();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        Intent set = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_SET",
                sent.get(sent.size() - 1).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
                InputStream asset = app.getAssets().open("bell.ogg")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void refreshExpandsThePlaylistAndGoToCurrentTrackAnswers() {
        server.body = FeedServer.FEED.replaceFirst("<item>",
                "<item><title>Episode 3</title><enclosure url=\"http://podcast.example.com/e3.mp3\"/></item><item>");
        menu(R.id.refresh);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Episode 3", ((TextView) list.getChildAt(3).findViewById(R.id.title)).getText().toString());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
