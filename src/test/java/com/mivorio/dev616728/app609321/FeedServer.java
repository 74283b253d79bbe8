/*
 * Starts a loopback HttpServer on a free port and points the JVM's plain-http proxy setting at it,
 * so the app's http requests reach these handlers and are matched by path. Tests change body,
 * status and onRequest between requests. Calling stop clears the proxy properties and shuts the
 * server down.
 */
package com.mivorio.dev616728.app609321;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

// Serves the feed that Audio145606 lists, its episodes and its stream's SHOUTcast status; the JVM's http proxy setting points the app at it.
final class FeedServer {
    /**
     * Three items: two with an enclosure, the first of which also has an author, and one with only
     * a title.
     */
    static final String FEED = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Example Podcast</title>"
            + "<image><title>Logo</title><url>http://podcast.example.com/logo.png</url></image>"
            + "<item><title>Episode 2</title><description>Second</description><itunes:author>Ann</itunes:author>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"http://podcast.example.com/e2.mp3\"/></item>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://podcast.example.com/e1.mp3\"/></item>"
            + "<item><title>Notes only</title></item></channel></rss>";
    // The feed with a newer episode at its top.
    static final String NEWER_FEED = FEED.replaceFirst("<item>",
            "<item><title>Episode 3</title><enclosure url=\"http://podcast.example.com/e3.mp3\"/></item><item>");

    /**
     * Volatile because handlers run on the server's threads while tests write these fields; a null
     * body makes the feed path answer 404 with no body.
     */
    volatile String body = FEED;
    volatile String status = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";
    /**
     * Runs on the server thread before each feed response, so a test can act while a job's request
     * is still in flight.
     */
    volatile Runnable onRequest;
    private final HttpServer server;

    FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Read once, so a test that clears onRequest between the check and the call cannot
            // cause a null call.
            Runnable hook = onRequest;
            if (hook != null) {
                hook.run();
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body; 0 would mean chunked encoding.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            byte[] bytes = status.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        for (String episode : new String[] {"/e1.mp3", "/e2.mp3", "/e3.mp3"}) {
            server.createContext(episode, exchange -> {
                exchange.sendResponseHeaders(200, episode(episode).length);
                exchange.getResponseBody().write(episode(episode));
                exchange.close();
            });
        }
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    // An episode's bytes as served.
    static byte[] episode(String path) {
        // The body derives from the path, so tests can rebuild the expected bytes of each episode.
        return ("ID3 episode " + path).getBytes(StandardCharsets.UTF_8);
    }

    void stop() {
        // The proxy properties are cleared before stopping, so later tests do not send requests to
        // a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
