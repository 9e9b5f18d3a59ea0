/*
 * In the background it asks the stream's host and port for the status page, reads at most about
 * MAX_BYTES of it and hands the text to ShoutcastInfo.parse. The result, or null after any
 * failure, goes to the listener in onPostExecute.
 */
package com.rennelor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's Shoutcast status page, &lt;scheme&gt;://&lt;host&gt;:&lt;port&gt;/7.html,
 * and hands the listener the status, or null when the server gave none.
 */
public class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** A status line is short; a server that streams audio instead is not read further. */
    private static final int MAX_BYTES = 8192;

    public interface HtmlFetchCallbackListener {
        boolean onHtmlFetchCompleted(ShoutcastInfo info);
    }

    private final HtmlFetchCallbackListener listener;

    public HtmlFetchTask(HtmlFetchCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // Only the scheme, host and port of the stream URL are kept; a port of -1, when none
            // is given, makes the new URL use the scheme's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            // Shoutcast servers send the page to browsers and the stream itself to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits on connecting and on each read keep a silent server from holding
            // the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // The size check runs before each read, so the body can pass the cap by less than
                // one buffer: eight full reads make 8192 bytes and end the loop.
                for (int n; body.size() < MAX_BYTES && (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // ISO-8859-1 maps every byte to one character, so decoding cannot fail on odd bytes.
            return ShoutcastInfo.parse(new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
        } catch (IOException | RuntimeException e) {
            // Every failure, from a malformed URL to a timeout or an exception in parse, ends as
            // null, the same as an answer other than 200.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onHtmlFetchCompleted(info);
    }
}
