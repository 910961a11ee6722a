/*
 * On a background thread, builds the status page URL from the stream's host and port and fetches
 * it with a browser user agent and timeouts. It then strips the HTML and parses the seven
 * comma-separated fields into a StreamInfo. onPostExecute delivers the result on the main thread
 * unless the task was cancelled, which also drops the listener.
 */
package com.bellatro.workout_music;

import android.os.AsyncTask;
import android.text.Html;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads the Shoutcast status page (/7.html) of a live stream's host off the main thread and hands
 * it to the listener unless cancelled. Any failure gives StreamInfo.empty().
 */
final class RemoteTrackInfoTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoTask {

    private static final int TIMEOUT_MILLIS = 15000;

    private StreamInfoListener listener;

    RemoteTrackInfoTask(StreamInfoListener l) {
        listener = l;
    }

    @Override
    protected final StreamInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // The scheme is always http and the stream's path is replaced. A stream URL without a
            // port gives -1, which URL reads as the default port.
            connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast sends the status page only to browsers; other agents get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and each read are bounded at 15 seconds apiece.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The \A delimiter matches only at input start, so next() returns the whole body as
            // one token. An empty body throws NoSuchElementException, which is caught below.
            String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            // current,status,peak,max,unique,bitrate,song title: the song title may hold commas itself,
            // so it takes the rest of the line.
            String[] f = Html.fromHtml(body).toString().trim().split(",", 7);
            // Fewer than seven fields makes f[6] throw, and a non-number makes parseInt throw;
            // both end in empty().
            return new StreamInfo(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6]);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected final void onPostExecute(StreamInfo result) {
        if (!isCancelled()) {
            if (listener != null) {
                listener.onStreamInfo(result);
            }
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }
}
