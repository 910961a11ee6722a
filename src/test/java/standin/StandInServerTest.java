/*
 * Starts StandInServer on a free port around each test and checks it over real HTTP. The feed's
 * enclosures must name audio files on this server whose type and length match the feed. The status
 * page must count a stream listener while it is connected and drop it after disconnect, keeping
 * the peak. open turns a path starting with / into a URL on this server and leaves full URLs as
 * given; text reads a body as UTF-8.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StandInServerTest {
    private StandInServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 gives each test a fresh free port, so every URL must be built from getPort.
        server = new StandInServer(0).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url.startsWith("/") ? "http://localhost:" + server.getPort() + url : url)
                .openConnection();
    }

    private String text(String path) throws IOException {
        try (InputStream in = open(path).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void feedEnclosuresAreAudioFilesOnTheServer() throws IOException {
        Matcher enclosure = Pattern.compile("<enclosure url=\"([^\"]+)\" length=\"(\\d+)\" type=\"([^\"]+)\"")
                .matcher(text("/podcast.xml"));
        int count = 0;
        while (enclosure.find()) {
            count++;
            // The feed's ${base} placeholder must have been replaced with this server's own host
            // and port.
            assertTrue(enclosure.group(1).startsWith("http://localhost:" + server.getPort() + "/"));
            HttpURLConnection audio = open(enclosure.group(1));
            byte[] bytes = audio.getInputStream().readAllBytes();
            assertTrue(audio.getContentType().startsWith("audio/"));
            assertEquals(enclosure.group(3), audio.getContentType());
            // The feed's declared length must match both the Content-Length header and the bytes
            // actually read.
            assertEquals(Long.parseLong(enclosure.group(2)), audio.getContentLengthLong());
            assertEquals(Long.parseLong(enclosure.group(2)), bytes.length);
        }
        assertEquals(2, count);
    }

    @Test
    public void statusCountsListenersOfTheStream() throws Exception {
        // Before any listener: 0 current, status 1, peak 0, max 32, 0 unique, 128 kbps, then the
        // song title.
        assertEquals("<html><body>0,1,0,32,0,128,Stand-in Radio: Tone in C, 523 Hz</body></html>", text("/7.html"));
        HttpURLConnection stream = open("/stream");
        assertTrue(stream.getContentType().startsWith("audio/"));
        assertEquals(20000, stream.getInputStream().readNBytes(20000).length);
        assertTrue(text("/7.html").startsWith("<html><body>1,1,1,32,1,128,"));
        stream.disconnect();
        // The handler drops a listener only when a later write fails, which can take several
        // chunks, so the status is polled every 50 ms for up to five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!text("/7.html").startsWith("<html><body>0,1,1,") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Current and unique fall back to 0 while the peak stays at 1.
        assertTrue(text("/7.html").startsWith("<html><body>0,1,1,32,0,128,"));
    }
}
