/*
 * Runs three background tasks against a local HTTP server and Robolectric's shadow metadata
 * retriever. MetadataFetchTask reads a Shoutcast status page, while RemoteTrackInfoTask and
 * AssetTrackInfoTask read tags from a url or from an asset file range. The test is its own
 * listener and collects every callback argument into received, in order. status and page set what
 * the server answers, and request records what it was asked.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest implements MetadataFetchTask.ItemListener, TrackMetadataListener {
    private HttpServer server;
    private String stream;
    private int status;
    private String page;
    private String request;
    private final List<Object> received = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the stream url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Keeps only the path and User-Agent of the latest request.
            request = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The first test asserts that the task asks for /7.html rather than this ";stream.mp3"
        // path.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Override
    public void onTrackInfoReceived(ShoutcastInfo info) {
        received.add(info);
    }

    @Override
    public void onTrackInfoError(String url, int code) {
        received.add(url + " " + code);
    }

    @Override
    public void onMetadataReceived(TrackMetadata metadata) {
        received.add(metadata);
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits for the background work, but the result callback is posted to the main looper,
        // which Robolectric runs only when idled.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fetchStatus(String url, int code, String body) throws Exception {
        status = code;
        page = body;
        // Cleared so each fetch's assertions see only its own callbacks.
        received.clear();
        finish(new MetadataFetchTask(this).execute(url));
    }

    @Test
    public void shoutcastStatusLineReachesTheListener() throws Exception {
        // After <BODY> come six comma-separated numbers and then the song title, which may itself
        // contain commas.
        fetchStatus(stream, 200, "<html><head><title>s</title></head><BODY>12,1,40,100,9,128,Band, The - Song</body></html>");
        assertEquals("/7.html Mozilla/5.0", request);
        assertEquals(1, received.size());
        ShoutcastInfo info = (ShoutcastInfo) received.get(0);
        // The numbers map in order: 12 current listeners, 1 status, 40 peak, 100 max, 9 unique,
        // 128 bitrate.
        assertEquals("12 1 40 100 9 128", info.currentListeners + " " + info.serverStatus + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        assertEquals("Band, The - Song", info.getSongTitle());
    }

    @Test
    public void shoutcastFailuresReachOnErrorThenAnEmptyResult() throws Exception {
        fetchStatus(stream, 200, "<html><body>Not a status page</body></html>");
        // Each failure gives onTrackInfoError and then an empty result. The code is -1 for an
        // unreadable page or a 404, -3 for a malformed url, and -2 once the server is stopped.
        // List.equals passes only if ShoutcastInfo.empty() compares equal by value.
        assertEquals(List.of(stream + " -1", ShoutcastInfo.empty()), received);
        fetchStatus(stream, 404, "<html><body>1,1,1,1,1,1,x</body></html>");
        assertEquals(List.of(stream + " -1", ShoutcastInfo.empty()), received);
        fetchStatus("not a url", 200, "");
        assertEquals(List.of("not a url -3", ShoutcastInfo.empty()), received);
        server.stop(0);
        fetchStatus(stream, 200, "");
        assertEquals(List.of(stream + " -2", ShoutcastInfo.empty()), received);
    }

    @Test
    public void urlTagsReachTheListenerOrNullWhenUnreadable() throws Exception {
        // Shadow metadata is keyed by data source, so the task must open exactly this url string.
        DataSource source = DataSource.toDataSource("http://127.0.0.1/a.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3723000");
        finish(new RemoteTrackInfoTask(this).execute("http://127.0.0.1/a.mp3"));
        TrackMetadata metadata = (TrackMetadata) received.get(0);
        // 3723000 ms is 3723 s, that is 1 h 2 min 3 s, shown as 1:02:03; the album, never set,
        // stays null.
        assertEquals("Artist 1999 null 1:02:03", metadata.artist + " " + metadata.year + " " + metadata.album + " " + metadata.duration);

        // A retriever failure for this url must give exactly one callback, with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1/b.mp3", new HashMap<>()),
                new IllegalArgumentException());
        received.clear();
        finish(new RemoteTrackInfoTask(this).execute("http://127.0.0.1/b.mp3"));
        assertEquals(1, received.size());
        assertNull(received.get(0));
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        // The descriptor covers 50 bytes from offset 10 of a 100-byte file; the shadow key uses
        // the same offset and length, so the task must pass the asset's offset and length.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 10, 50);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 10, 50);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        finish(new AssetTrackInfoTask(this).execute(asset));
        TrackMetadata metadata = (TrackMetadata) received.get(0);
        // 65000 ms is 65 s, shown as 1:05 with no hour part.
        assertEquals("Album Jazz 1:05", metadata.album + " " + metadata.genre + " " + metadata.duration);
    }
}
