package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Audio145611 as the launcher opens it; the test hands each service the intents the screen starts.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio145611Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private AudioService service;
    private Audio145611_PlaylistManager manager;
    private Audio145611 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        manager = Robolectric.buildService(Audio145611_PlaylistManager.class).create().get();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.launcher_list)).performItemClick(Arrays.asList(
                app.getResources().getStringArray(R.array.launcher_classes)).indexOf(Audio145611.class.getName()));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio145611.class, started).setup().get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        run();
    }

    @After
    public void tearDown() {
        server.stop();
        DataSource.reset();
    }

    // Runs each service the screen started, as Android would, until none is left.
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 0);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            } else {
                manager.onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    // Opens a row's context menu, as a long press does, and picks the item of the given group.
    private void contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
            }
        }
        run();
    }

    private void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
    }

    private String titles() {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(text(list.getChildAt(i), R.id.title)).append(',');
        }
        return titles.toString();
    }

    private String sharedText() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsTheTracksPlaysTheFirstThenATappedOneAndGoesUp() {
        assertEquals("Chime,Horn,Click,Example Radio,Episode 2,Episode 1,", titles());
        assertEquals("Chime", service.getCurrentItem().title);
        assertEquals("Chime 0:05", text(screen.getWindow().getDecorView(), R.id.track_title) + " "
                + text(screen.getWindow().getDecorView(), R.id.time_total));
        list.getChildAt(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Horn", service.getCurrentItem().title);
        assertEquals("Horn", text(screen.getWindow().getDecorView(), R.id.track_title));

        menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void controlsAndSeekBarDriveTheService() {
        View root = screen.getWindow().getDecorView();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, root.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Horn", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", service.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3100, true);
        run();
        assertEquals(3100, service.getCurrentPosition());
        assertEquals("0:03", text(root, R.id.time_current));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(root, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndPreferences() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylistOrder());
        assertEquals("ALL_TRACKS SEQUENTIAL", screen.getSharedPreferences(
                "com.mivorio.dev616728.app609321.AudioActivity", 0).getString("REPEAT_MODE", "") + " "
                + screen.getSharedPreferences("com.mivorio.dev616728.app609321.AudioActivity", 0)
                .getString("PLAYLIST_MODE", ""));
    }

    @Test
    public void shareSendsTheNowPlayingTextAndGotoCurrentTrackTells() {
        menu(R.id.share);
        assertEquals("Listening to Chime", sharedText());
        contextItem(3, 4);
        assertEquals("Listening to Example Radio http://stream.example.com:8000/", sharedText());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    private View trackInfo(int row) throws Exception {
        contextItem(row, 6);
        if (screen.pendingTrackTask != null) {
            screen.pendingTrackTask.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoShowsAStreamsStatusOnceItHasOneAnAssetsTagsOrAToast() throws Exception {
        View info = trackInfo(3);
        assertEquals("Example Radio\n\nBand - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        server.status = "<html><body>busy</body></html>";
        assertEquals(View.GONE, trackInfo(3).findViewById(R.id.shoutcast_text).getVisibility());
        screen.removeDialog(2);
        server.status = "<html><body>1,1,1,1,1,1,Later</body></html>";
        assertEquals("Example Radio", text(trackInfo(3), R.id.title_text));
        screen.removeDialog(2);

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        info = trackInfo(0);
        assertEquals("Chime Artist A soft chime.", text(info, R.id.title_text) + " " + text(info, R.id.artist_text)
                + " " + text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextItem(1, 1);
        positive();
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        positive();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertEquals("com.mivorio.dev616728.app609321.SetRingtoneService.RINGTONE_SET",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(3, 1);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        contextItem(2, 2);
        contextItem(0, 3);
        StringBuilder set = new StringBuilder();
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                    new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                row.moveToFirst();
                set.append(row.getString(0)).append(' ');
            }
        }
        assertEquals("horn.ogg click.wav chime.ogg ", set.toString());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        server.body = FeedServer.FEED.replace("Episode 2", "Episode 3");
        menu(R.id.refresh);
        assertEquals("Chime,Horn,Click,Example Radio,Episode 3,Episode 1,", titles());
    }
}
