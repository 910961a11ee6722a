/*
 * Runs each track-info task against Robolectric's metadata retriever shadow or StandInServer and
 * checks the object it hands its listener. Each task's listener is this::deliver, which stores
 * into delivered. finish waits for the background work, idles the main looper so the posted
 * delivery runs, and returns what was stored. A dead host checks the failure results, which must
 * be the very StreamInfo.empty() and StreamMetadata.empty() objects, compared by identity.
 */
package com.bellatro.workout_music;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import standin.StandInServer;

/** The track-info loaders: what each hands its listener for a track that answers and for one that doesn't. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {

    /**
     * Written by deliver on the main looper and read by finish only after that looper is idled.
     */
    private Object delivered;

    private void deliver(Object result) {
        delivered = result;
    }

    private Object finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits up to 20 seconds for the background work; on a timeout, get throws and the test
        // fails.
        task.get(20, TimeUnit.SECONDS);
        // The result reaches the listener through a message posted to the main looper, so it only
        // arrives once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    private static String deadHost() throws Exception {
        // Port 0 takes a free loopback port, and closing the socket on return leaves nothing
        // listening there, which stands for a host that doesn't answer.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
    }

    @Test
    public void assetTagsComeFromTheRetrieverWithArtistFallingBackToAlbumArtist() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio38738/playlist_339043_310920_38738/track1.wav");
        // The shadow keys metadata by data source, so these tags are found only if MetadataTask
        // sets the same descriptor, offset and length.
        DataSource ds = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only ALBUMARTIST is added, not ARTIST, so the expected "Band" proves the artist falls
        // back to the album artist.
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_YEAR, "1999");
        StreamMetadata m = (StreamMetadata) finish(new MetadataTask(this::deliver).execute(afd));
        assertEquals("Band|Album|1999", m.getArtist() + "|" + m.getAlbum() + "|" + m.getYear());
    }

    @Test
    public void streamStatusComesFromTheHostsStatusPageOrIsEmpty() throws Exception {
        StandInServer server = new StandInServer(0).start();
        String stream = "http://localhost:" + server.getPort() + "/stream";
        HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
        try {
            // Reading the 44-byte WAV header ensures StandInServer has already counted this
            // connection, since it adds a listener before sending headers.
            listener.getInputStream().read(new byte[44]);
            StreamInfo info = (StreamInfo) finish(new RemoteTrackInfoTask(this::deliver).execute(stream));
            assertEquals("Stand-in Radio: Tone in C, 523 Hz", info.getSongTitle());
            // One current listener, status 1, peak 1, max 32, one unique address, and 128 kbps
            // from byteRate*8/1000 of radio.wav (e.g. a byte rate of 16000 gives 128).
            assertEquals("1 1 1 32 1 128", info.getCurrentListeners() + " " + info.getStatus() + " " + info.getPeakListeners()
                    + " " + info.getMaxListeners() + " " + info.getUniqueListeners() + " " + info.getBitrate());
        } finally {
            listener.disconnect();
            server.stop();
        }
        // A host that doesn't answer yields the shared empty StreamInfo, not null.
        assertSame(StreamInfo.empty(), finish(new RemoteTrackInfoTask(this::deliver).execute(deadHost() + "stream")));
    }

    @Test
    public void remoteFileTagsComeFromTheRetrieverOrAreEmpty() throws Exception {
        String url = "http://localhost/episode1.mp3";
        // Keyed by the URL string, so the loader must pass the URL unchanged for these tags to be
        // found.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUMARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2012");
        StreamMetadata m = (StreamMetadata) finish(new RemoteTrackInfoLoader(this::deliver).execute(url));
        // No album tag was added, so getAlbum is expected to be null.
        assertEquals("Host|null|2012", m.getArtist() + "|" + m.getAlbum() + "|" + m.getYear());
        // The platform retriever throws IllegalArgumentException when the host doesn't answer.
        String dead = deadHost() + "episode2.mp3";
        // addException makes the shadow throw for this source, so the failure path runs without
        // any network.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(dead), new IllegalArgumentException());
        assertSame(StreamMetadata.empty(), finish(new RemoteTrackInfoLoader(this::deliver).execute(dead)));
    }
}
