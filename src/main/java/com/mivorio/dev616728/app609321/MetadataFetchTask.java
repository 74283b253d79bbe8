/*
 * Fetches a stream server's /7.html status page in the background and turns its comma-separated
 * body into a ShoutcastInfo. doInBackground stores the URL and an error code in fields.
 * onPostExecute then reads them on the main thread, reports the error first if there is one, and
 * always delivers an info object, which is the empty one on failure.
 */
package com.mivorio.dev616728.app609321;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

// Reads the status line of the SHOUTcast server that serves a stream.
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface ItemListener {
        void onTrackInfoReceived(ShoutcastInfo info);

        // The codes -1 (no status line) and -3 (not a URL) mean the stream's server can't give its status.
        void onTrackInfoError(String url, int code);
    }

    /**
     * Error codes are negative, so the default 0 in error means success.
     */
    static final int NO_STATUS_LINE = -1;
    private static final int CONNECTION_FAILED = -2;
    static final int BAD_URL = -3;
    private static final int TIMEOUT_MILLIS = 15000;

    private final ItemListener listener;
    private String url;
    /**
     * Stays 0 unless doInBackground takes one of its three failure paths.
     */
    private int error;

    public MetadataFetchTask(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Keeps the stream's scheme, host and port and replaces only the path. A stream on
            // port 8000 at /live is queried at /7.html on port 8000. A missing port stays -1,
            // which URL treats as the scheme's default.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            // Both timeouts are 15 seconds. A server that doesn't answer in time throws an
            // IOException and ends as CONNECTION_FAILED instead of stalling the task.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server gives its status page to browsers, and the stream to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ShoutcastInfo info = null;
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                info = parse(read(connection.getInputStream()));
            }
            if (info != null) {
                return info;
            }
            // Reached on a non-200 reply or on a body that parse can't read.
            error = NO_STATUS_LINE;
        } catch (MalformedURLException e) {
            error = BAD_URL;
        } catch (IOException e) {
            error = CONNECTION_FAILED;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // On failure the listener gets two calls: first the error with the URL and code, then the
        // empty info.
        if (error != 0) {
            listener.onTrackInfoError(url, error);
        }
        listener.onTrackInfoReceived(info);
    }

    /**
     * Reads the whole body into memory, decodes it as UTF-8, and closes the stream even when a
     * read throws.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // current listeners,status,peak,max,unique listeners,bitrate,song title (which may hold commas)
    private static ShoutcastInfo parse(String page) {
        // Tags are searched in a lowercased copy, so both <BODY> and <body> are found.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start == -1 || end < start) {
            return null;
        }
        // The limit of 7 keeps any commas in the title: "5,1,20,100,12,128,A, B" gives six numbers
        // and the title "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        // Fewer than seven fields, or a field below that isn't a number, means the body isn't a
        // status line, so null is returned.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
