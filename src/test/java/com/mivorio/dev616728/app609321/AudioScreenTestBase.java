/*
 * Base for the screen tests: each subclass names a screen class, and every test opens that screen
 * from the launcher. Before each test a feed server starts, the media player is given fixed
 * durations, and an AudioService is created and registered as what binding to AudioService
 * returns. The screen's own playlist manager is also created, found by its class name plus
 * "_PlaylistManager". Every helper that acts on the screen ends with runServices, so services the
 * screen started are handled before anything is asserted. The check methods are meant for
 * subclasses to call, and the three tests here run for every subclass.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// A screen opened from the launcher, with the services it starts run as Android would run them.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public abstract class AudioScreenTestBase<A extends MivorioActivity> {
    protected final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> screenClass;
    /**
     * Serves the feeds and stream status the screens fetch; tests may swap its body.
     */
    protected FeedServer server;
    protected AudioService service;
    /**
     * Receives every started intent addressed to its own class.
     */
    private IntentService manager;
    /**
     * Kept so tests can recreate the screen.
     */
    protected ActivityController<A> controller;
    protected A screen;

    protected AudioScreenTestBase(Class<A> screenClass) {
        this.screenClass = screenClass;
    }

    // What the player is told of the media: an asset lasts 1:30, a stream or an episode an hour.
    protected void feedMedia() {
        // The 0 is the preparation delay, so the player is ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(90000, 0));
        for (String stream : new String[] {"http://stream.example.com:8000/", "http://radio.example.com:8000/",
                "http://podcast.example.com/e1.mp3", "http://podcast.example.com/e2.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream),
                    new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
    }

    @Before
    public void open() throws Exception {
        server = new FeedServer();
        // Every file-descriptor source becomes the "asset" source, so each asset track matches the
        // media info registered under that name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        feedMedia();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService yields this instance's binder, so the screen and the test share
        // one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // As an example, screen class X gives manager class X_PlaylistManager; the class must
        // exist and extend IntentService.
        manager = Robolectric.buildService(Class.forName(screenClass.getName() + "_PlaylistManager")
                .asSubclass(IntentService.class)).create().get();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Clicks the launcher row at the index where R.array.launcher_classes lists the screen's
        // class name.
        shadowOf((ListView) launcher.findViewById(R.id.launcher_list)).performItemClick(Arrays.asList(
                app.getResources().getStringArray(R.array.launcher_classes)).indexOf(screenClass.getName()));
        // The screen is built from the intent the launcher started and taken through setup.
        controller = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // Handles what the screen started on create, such as loading its playlist.
        runServices();
    }

    @After
    public void close() {
        server.stop();
        // Resets the file-descriptor transform so it does not carry over to other tests.
        DataSource.reset();
    }

    // Runs each service the screen started, as Android would, until none is left.
    protected void runServices() {
        runServices(app, service, manager);
    }

    // AudioService's commands go to the given service, a playlist manager's jobs to the given manager.
    static void runServices(Application app, AudioService service, IntentService manager) {
        // Idling first lets pending main-looper work post its service starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Each intent is handled and the looper idled in turn, so starts made while handling are
        // picked up by the same loop, which ends once none remains. Intents for any other class
        // are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 0);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                // A new SetRingtoneService is made for each intent, and its onHandleIntent runs on
                // the test thread, not on a worker.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(manager.getClass().getName())) {
                try {
                    // Reflection is used because the manager's concrete class is known only at run
                    // time; the method is looked up on that class itself, so the class must
                    // declare it.
                    manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
                } catch (ReflectiveOperationException e) {
                    // Any reflection failure fails the test.
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    protected String preference(String key) {
        // Reads the screens' shared preference file; a missing key reads as "".
        return app.getSharedPreferences("com.mivorio.dev616728.app609321.AudioActivity", 0).getString(key, "");
    }

    protected void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    protected void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
    }

    // Opens a row's context menu, as a long press does, and picks its entry of the given group.
    protected void context(int row, int group) {
        // A framework menu builder is filled by the row as a long press would fill it. Every entry
        // in the group is selected, and none is if the group is absent.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        runServices();
    }

    /**
     * The latest dialog must be a support AlertDialog with a positive button.
     */
    protected void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runServices();
    }

    // Answers the screen's last permission request as Android does: granted only when the manifest requests it.
    protected void answerPermissionRequest() throws Exception {
        // Results start as 0, which is PERMISSION_GRANTED. If only the first of two requested
        // permissions is in the manifest, the results are {0, -1}, and only the first is granted
        // to the app so later checks agree.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        List<String> requested = Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (requested.contains(request.requestedPermissions[i])) {
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        runServices();
    }

    protected void setCanWriteSettings(int mode) {
        // Sets the app-op for writing settings for this uid and package to the given mode, such as
        // AppOpsManager.MODE_ALLOWED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    // Asks for a row's track info and waits for the task that the screen started to fetch it.
    protected Dialog trackInfoDialog(int row) throws Exception {
        // Group 6 is the track info entry. Only fields declared on the screen class itself are
        // searched, and get() blocks until the task is done, so the dialog has its data.
        context(row, 6);
        for (Field field : screenClass.getDeclaredFields()) {
            if (field.getType() == TrackInfoTask.class && field.get(screen) != null) {
                ((TrackInfoTask) field.get(screen)).get();
            }
        }
        runServices();
        return ShadowDialog.getLatestDialog();
    }

    // The track info's title, artist, SHOUTcast status and description, each that shows followed by '|'.
    protected String trackInfo(int row) throws Exception {
        Dialog dialog = trackInfoDialog(row);
        StringBuilder shown = new StringBuilder();
        // The order is fixed; if only the title and description show, the result is
        // "title|description|".
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() + "|" : "");
        }
        return shown.toString();
    }

    protected String sharedText() {
        // The next started activity must be a share.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    // Pause, play and the seek bar reach the service and show on the screen.
    protected void checkPausePlayAndSeek() {
        click(R.id.pause);
        // After pause the play button shows; after play it is gone.
        assertEquals("Paused " + View.VISIBLE,
                service.getPlayerState() + " " + screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("Playing " + View.GONE,
                service.getPlayerState() + " " + screen.findViewById(R.id.play).getVisibility());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms must show as
        // 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        runServices();
        assertEquals("30000 0:30", service.getCurrentPosition() + " " + text(R.id.time_current));
    }

    // The indicators and the menu set shuffle and repeat; both are kept and reach the service.
    protected void checkShuffleAndRepeat(String repeatToast) {
        // Each change must be stored in preferences and reach the service. A null repeatToast
        // skips the toast check, for screens that show none.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE SHUFFLE Shuffle is on", preference("PLAYLIST_MODE") + " "
                + service.getPlaylistOrder() + " " + ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL SEQUENTIAL", preference("PLAYLIST_MODE") + " " + service.getPlaylistOrder());
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK ONE_TRACK", preference("REPEAT_MODE") + " " + service.getRepeatMode());
        if (repeatToast != null) {
            assertEquals(repeatToast, ShadowToast.getTextOfLatestToast());
        }
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS ALL_TRACKS", preference("REPEAT_MODE") + " " + service.getRepeatMode());
    }

    // Share sends the now playing track, and a row's share its feed episode.
    protected void checkShare(String nowPlaying, int episodeRow) {
        menu(R.id.share);
        assertEquals("Listening to " + nowPlaying, sharedText());
        // Group 4 is the row's share entry.
        context(episodeRow, 4);
        assertEquals("Listening to Episode 2 (Ann, Example Podcast, 2024) http://podcast.example.com/e2.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    // Robolectric prepares a dialog only when it creates it: one track info dialog a test.
    protected void checkStreamTrackInfoAndFailureToast(int streamRow) throws Exception {
        // The expected text comes from the feed server's stream status.
        assertEquals("Example Radio\n\nBand - Song|Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps|A live radio stream.|", trackInfo(streamRow));
        // Dialog 3 is the wait dialog; with no track info pending it must end in the failure
        // toast.
        screen.showDialog(3);
        runServices();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    // The feed gains an episode at its top while one plays: after Refresh the playing one stays lit and current.
    @Test
    public void refreshWhileAnEpisodePlaysKeepsItCurrent() {
        // Scans the adapter for "Episode 2"; it must be present.
        int row = 0;
        while (!"Episode 2".equals(((PlaylistAdapter) list().getAdapter()).getItemAt(row).title)) {
            row++;
        }
        list().getChildAt(row).performClick();
        runServices();
        // The newer feed puts an episode above it, so the playing row moves down by one.
        server.body = FeedServer.NEWER_FEED;
        menu(R.id.refresh);
        assertEquals("Episode 2 true", text(list().getChildAt(row + 1), R.id.title) + " "
                + list().getChildAt(row + 1).isActivated());
        // Next must go to Episode 1, the episode that follows it.
        click(R.id.next);
        assertEquals("Playing Episode 1", service.getPlayerState() + " " + service.getCurrentItem().title);
    }

    // The screen opened again while an asset's track info loads shows its wait dialog again, then the info.
    @Test
    public void trackInfoWaitBackBeforeThePlaylistLoadsShowsTheInfo() {
        // The paused executor holds the track info task until runAll, so it finishes only after
        // the new screen exists.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        String title = ((PlaylistAdapter) list().getAdapter()).getItemAt(0).title;
        context(0, 6);
        controller.recreate();
        screen = controller.get();
        // Android shows the wait dialog again before the playlist loads; Robolectric restores no managed dialog.
        screen.showDialog(3);
        tasks.runAll();
        runServices();
        // The track title is the first line of the title text.
        assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText()
                .toString().split("\n")[0]);
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // Up must start the launcher with CLEAR_TOP set and finish the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
