/*
 * Parameterized over six screens, each given by its class name and the track info expected for its
 * first row. Each test opens its screen from the launcher as the base class does. AsyncTasks are
 * held in a paused executor, every media source lasts 5000 ms, and the last created player's
 * shadow is kept. The expected titles are the screen's own title array with its last entry, the
 * feed, replaced by the feed's two episodes. Tests tap rows and run the PLAY command on the shared
 * service, complete tracks, recreate the screen, and read track info dialogs by collecting their
 * visible texts.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// The six screens written alike: each opens from the launcher, lists its feed's episodes through its own playlist
// manager, plays a tapped track, follows the service and shows track info.
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class AudioScreensTest {
    private static final String P = "com.mivorio.dev616728.app609321.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The second value is the first row's visible dialog texts joined by '|'.
        return Arrays.asList(new Object[][] {
                {"Audio145613", "Horn|Artist|Ann|Album|Tones|Genre|Jazz|Description|A low horn blast."},
                {"Audio145614", "Tag title|Duration|1:05|URL|click.wav|Description|A single click."},
                {"Audio145626", "Bell|Artist|Ann|Album|Tones|Genre|Jazz|Description|A short bell tone."},
                {"Audio145642", "Bell|Artist|Ann|Album|Tones|Year|1999|Description|A short bell tone."},
                {"Audio145644", "Click|Artist|Ann|Album|Tones|Year|1999|Description|A single click."},
                {"Audio145645", "Chime|Artist|Ann|Album|Tones|Year|1999|Description|A soft chime."}});
    }

    private final String name;
    private final String assetInfo;
    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService tasks = new PausedExecutorService();
    private AudioService service;
    private IntentService manager;
    private ShadowMediaPlayer player;
    private ActivityController<? extends MivorioActivity> controller;
    private RecyclerView recycler;
    private String title;
    private String[] titles;
    private FeedServer server;

    public AudioScreensTest(String name, String assetInfo) {
        this.name = name;
        this.assetInfo = assetInfo;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void openFromTheLauncher() throws Exception {
        // AsyncTasks wait in tasks until runAll.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Every source lasts 5000 ms and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Keeps the shadow of the most recently created player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        server = new FeedServer();
        manager = Robolectric.buildService(Class.forName(P + name + "_PlaylistManager")
                .asSubclass(IntentService.class)).create().get();

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The index of the screen's full class name in the launcher list must show the screen's
        // title.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.launcher_classes)).indexOf(P + name);
        ListView list = (ListView) launcher.findViewById(R.id.launcher_list);
        title = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
                app.getPackageName()));
        assertEquals(title, list.getItemAtPosition(position));
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                (Class<? extends MivorioActivity>) Class.forName(intent.getComponent().getClassName()), intent);
        // Made visible so the rows are laid out and row() finds their view holders.
        controller.setup().visible();
        runManager();
        titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
        // The feed, the last entry, is listed as its episodes.
        titles = Arrays.copyOf(titles, titles.length + 1);
        titles[titles.length - 2] = "Episode 2";
        titles[titles.length - 1] = "Episode 1";
    }

    // Runs the screen's own playlist manager on each intent that the screen started, as Android would.
    private void runManager() {
        AudioScreenTestBase.runServices(app, service, manager);
        // Read again because the screen may have been recreated.
        recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int index) {
        // An unbound position has no view holder, so this throws for rows not laid out.
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    // Taps a row and runs the play command that it sends the service.
    private void play(int index) {
        // Cleared so the next started service is the one this tap sends.
        shadowOf(app).clearStartedServices();
        row(index).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        service.onStartCommand(play, 0, 1);
        idle();
    }

    private String showTrackInfo(int index) {
        // The long press opens the row's menu, where entry 0 asks for track info. runAll then runs
        // the fetch, and the latest dialog is the info.
        row(index).performLongClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        tasks.runAll();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder();
        collectText(dialog.findViewById(R.id.scrollview), text);
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it.
        controller.get().removeDialog(2);
        // Drops the '|' that collectText puts before the first text.
        return text.substring(1);
    }

    private static void collectText(View view, StringBuilder text) {
        // A hidden view hides its children too. Texts are appended in child order, each after a
        // '|'.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append('|').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void listsItsTracksPlaysATappedTrackAndGoesUp() {
        assertEquals(title, controller.get().getTitle());
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }

        // Row 1 is tapped so the test can show the next track in row 2.
        play(1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertTrue(row(1).isActivated());

        controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void showsTagsForAnAssetAndShoutcastStatusForAStream() {
        // For Audio145614 the tag duration of 65000 ms shows as 1:05.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        assertEquals(assetInfo, showTrackInfo(0));

        // The stream comes right before the feed's two episodes; with five titles it is row 2.
        int stream = titles.length - 3;
        String statusLine = server.status;
        String info = showTrackInfo(stream);
        assertTrue(info, info.startsWith("Example Radio\n\nBand - Song|"));
        assertTrue(info, info.contains("|Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps|Description|A live radio stream."));

        // A server without a status line is not asked again: the stream's info is its title alone.
        server.status = "<html><body>Offline</body></html>";
        assertTrue(showTrackInfo(stream).startsWith("Example Radio|"));
        // The status line is restored, but the next look must still show the title alone.
        server.status = statusLine;
        assertTrue(showTrackInfo(stream).startsWith("Example Radio|"));
    }

    @Test
    public void theListFollowsTheServiceToTheNextTrack() {
        play(1);
        // Finishing the track makes the service play the next one, and the list follows.
        player.invokeCompletionListener();
        idle();
        assertEquals(titles[2], service.getCurrentItem().title);
        assertTrue(row(2).isActivated());
        assertFalse(row(1).isActivated());
    }

    @Test
    public void aScreenOpenedAgainLightsThePlayingStream() {
        play(titles.length - 3);
        // After recreating, the manager runs again and the recycler is read anew.
        controller.recreate();
        runManager();
        assertEquals("Example Radio", service.getCurrentItem().title);
        assertTrue(row(titles.length - 3).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void aWaitDialogBackWithoutItsTrackEndsInTheFailureToast() {
        row(0).performLongClick();
        // The info task stays in the paused executor and never runs.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        controller.recreate();
        // Android shows the wait dialog again in the new screen; Robolectric restores no managed dialog.
        controller.get().showDialog(3);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
