/*
 * Tests the audio cache service against a local HTTP server that answers every path with 20000
 * zero bytes. The body is typed as HTML when the path holds "page", and it stops after its first
 * 10000 bytes until the release latch opens when the path holds "slow". Each test gets the service
 * through its binder and sends it action intents. It then starts by hand the downloader, saver or
 * loader service the cache service asked for, and polls the app's recorded broadcasts for the
 * expected event. The helper run checks the class of each started service, so the order of those
 * starts is part of what is tested.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev616728.app609321.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by actions, broadcasts and extras, as in P + "AudioCache.action." +
     * "DOWNLOAD".
     */
    private static final String P = "com.mivorio.dev616728.app609321.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds a "slow" response halfway; stopServer opens it so no handler thread is left waiting
     * after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound
        // once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With a pool, a handler blocked on the latch does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().contains("page");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length of 20000 matches the two writes of 10000 bytes, so the body is
            // complete only once both halves are sent.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                // The first half is flushed before waiting, so the client gets data and can report
                // DOWNLOADING while the rest is held.
                if (exchange.getRequestURI().getPath().contains("slow")) {
                    release.await();
                }
                out.write(new byte[10000]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private AudioCacheService bound() {
        Service service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder's serviceReference is read to reach the very instance Robolectric created, so
        // tests call its methods directly.
        return (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceReference.get();
    }

    private void send(AudioCacheService service, String action, String extra, String value) {
        // The extra name gets the same prefix, so extra "FROM_URI" becomes P + "extra.FROM_URI";
        // flags are 0 and startId is 1.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /**
     * Takes the next started service, checks its class, then creates and starts it with that
     * intent; a missing start throws on the null intent.
     */
    private <T extends Service> ServiceController<T> run(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Polls up to 500 times, 10 ms apart, about five seconds. Each pass first idles the main
     * looper so posted broadcasts are sent. A match clears every recorded broadcast, so the next
     * await sees only later ones.
     */
    private Intent await(String event) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + event)) {
                    shadowOf(app).clearBroadcastIntents();
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail(event);
        return null;
    }

    private String download(AudioCacheService service, String name) throws InterruptedException {
        String uri = base + name;
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true), 0, 1);
        // The item must be QUEUED before the downloader runs.
        assertEquals(CacheState.QUEUED, service.getStatus(uri));
        run(FileDownloader.class);
        Intent downloaded = await("DOWNLOADED");
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // DOWNLOADED must carry the autoplay flag given with the request and the path the service
        // reports for the URI.
        assertEquals(service.getCacheFilePath(uri), downloaded.getStringExtra(P + "extra.TO_PATH"));
        return uri;
    }

    @Test
    public void downloadLandsInTheCacheOnce() throws Exception {
        AudioCacheService service = bound();
        String uri = download(service, "song.mp3");
        File file = new File(service.getCacheFilePath(uri));
        // 20000 is the whole body the server sends.
        assertEquals(20000, file.length());
        assertTrue(file.getPath().startsWith(service.getCachePath()));
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.contains(uri) && service.getItem(uri).downloaded);

        // A second DOWNLOAD of a cached URI must answer ALREADY_IN_CACHE and start no downloader;
        // cancelling afterwards must start nothing either.
        send(service, "DOWNLOAD", "FROM_URI", uri);
        assertEquals(uri, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        service.cancelDownload(uri);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() throws Exception {
        AudioCacheService service = bound();
        String uri = base + "page.mp3";
        send(service, "DOWNLOAD", "FROM_URI", uri);
        run(FileDownloader.class);
        // page.mp3 is answered as text/html, which the error message has to name; the status ends
        // as ERROR and no file is left.
        assertTrue(await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(new File(service.getCacheFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = bound();
        String uri = base + "slow.mp3";
        send(service, "DOWNLOAD", "FROM_URI", uri);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        await("DOWNLOADING");
        service.cancelDownload(uri);
        // Cancelling starts FileDownloader again; that intent goes to the same running controller
        // with startId 2, and only then is the held half of the body released.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        // Polls up to 500 times, 10 ms apart, until the status turns CANCELLED.
        for (int i = 0; i < 500 && service.getStatus(uri) != CacheState.CANCELLED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getCacheFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhy() throws Exception {
        AudioCacheService service = bound();
        String uri = download(service, "song.mp3");
        String path = service.getCacheFilePath(uri);
        send(service, "DELETE", "FROM_URI", uri);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(uri));

        // The item is pointed at a folder that holds a subfolder; as the expected message shows,
        // the service cannot delete it and reports the path in ERROR.
        File folder = new File(service.getCachePath(), "full");
        new File(folder, "inside").mkdirs();
        service.setPath(uri, folder.getPath());
        service.setDownloaded(uri, true);
        send(service, "DELETE", "FROM_URI", uri);
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheComesBackOnRequest() throws Exception {
        AudioCacheService first = bound();
        String uri = download(first, "song.mp3");
        // Position 4200 and state PAUSED are set so the reload can show that both were saved.
        first.setPlaybackPosition(uri, 4200);
        first.setStatus(uri, CacheState.PAUSED);
        send(first, "SAVE_CACHE", "FILENAME", "saved.dat");
        run(AudioCacheSaver.class);
        await("SAVED");

        AudioCacheService second = bound();
        // A file that does not exist still ends in LOADED and adds no items.
        second.requestCache("absent.dat");
        run(AudioCacheLoader.class);
        assertEquals("absent.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(second.contains(uri));
        // This request is expected to start a saver first and then the loader, in that order.
        second.requestCache("saved.dat");
        run(AudioCacheSaver.class);
        await("SAVED");
        run(AudioCacheLoader.class);
        assertEquals("saved.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem item = second.getItem(uri);
        assertEquals(first.getCacheFilePath(uri), item.filePath);
        assertTrue(item.downloaded);
        assertEquals(CacheState.PAUSED, item.state);
        assertEquals(4200, item.position);

        // bad.dat is built field by field: a count of 1, the URI, the path, an int, then the state
        // name "LOST". The loader is expected to answer it with ERROR.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(1);
        parcel.writeString(uri);
        parcel.writeString(item.filePath);
        parcel.writeInt(1);
        parcel.writeString("LOST");
        Files.write(app.getFileStreamPath("bad.dat").toPath(), parcel.marshall());
        bound().requestCache("bad.dat");
        run(AudioCacheLoader.class);
        await("ERROR");
    }
}
