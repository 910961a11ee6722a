/*
 * Tests the per-screen PlaylistManager IntentServices by building each one with an action intent,
 * running handleIntent once, and reading the broadcasts it sent from the application shadow.
 * Action, broadcast and preferences names come from each manager's class name through prefix,
 * while every extra uses the shared EXTRA prefix. The expand test routes HTTP through a proxy
 * selector to a StandInServer on a free port, so the feed named in the resources is fetched
 * locally, then checks the saved JSON and a reload. The other tests loop over all five managers to
 * check that each reports unreadable files and an early cancel the same way.
 */
package com.bellatro.workout_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Equals prefix(Audio38738_PlaylistManager.class), the manager the short handle overload uses.
     */
    private static final String ACTION = "com.bellatro.workout_music.Audio38738.PlaylistManager.";
    private static final String EXTRA = "com.bellatro.workout_music.PlaylistManager.extra.";
    /**
     * Stored in the app's private files, read and written through openFileInput and
     * openFileOutput.
     */
    private static final String FILE = "Audio38738_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(Audio38736_PlaylistManager.class,
            Audio38738_PlaylistManager.class, Audio38746_PlaylistManager.class, Audio38749_PlaylistManager.class,
            Audio38751_PlaylistManager.class);

    /** The manager's action, broadcast and preferences name prefix, as ACTION is Audio38738's. */
    private static String prefix(Class<?> manager) {
        // For example, Audio38738_PlaylistManager becomes
        // "com.bellatro.workout_music.Audio38738.PlaylistManager.".
        return "com.bellatro.workout_music." + manager.getSimpleName().replace('_', '.') + ".";
    }

    /** Runs the intent on a new manager and returns the last broadcast it sent. */
    private Intent handle(String action, Intent extras) {
        return handle(Audio38738_PlaylistManager.class, action, extras);
    }

    private Intent handle(Class<? extends IntentService> manager, String action, Intent extras) {
        Intent intent = new Intent(prefix(manager) + "action." + action, null, app, manager).putExtras(extras);
        // Each call builds a fresh instance, so nothing carries over in memory between calls; only
        // files and preferences persist.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is returned; earlier ones from the same call are read from the
        // full list.
        return sent.get(sent.size() - 1);
    }

    private Intent load(String filename) {
        return handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename));
    }

    @Test
    public void expandFetchesTheFeedSavesAndLoadsBack() throws Exception {
        // The shipped arrays name the stand-in at localhost:8089: route that to one on a free port.
        StandInServer server = new StandInServer(0).start();
        // The default selector is kept so finally can restore it and later tests are not proxied.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every request, whatever its host, goes as an HTTP proxy request to the local
                // server's port.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Holds the folder, modes and owner but no tracks; EXPAND fills the tracks in from the
        // array resources passed below.
        Playlist sparse = new PlaylistBuilder(app).setFolder("Audio38738/playlist_339043_310920_38738")
                .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.ALL_TRACKS).setOwner("com.bellatro.workout_music.Audio38738").build();
        Intent saved;
        try {
            saved = handle("EXPAND", new Intent().putExtra(EXTRA + "PLAYLIST", sparse)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio38738_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio38738_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio38738_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio38738_track_types)
                    .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        } finally {
            // Restored and stopped even if handling throws.
            ProxySelector.setDefault(system);
            server.stop();
        }
        assertEquals(ACTION + "broadcast.PLAYLIST_SAVED", saved.getAction());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // SAVED is the last broadcast and EXPANDED the one before it, so expanding finishes before
        // saving.
        Intent expandedIntent = sent.get(sent.size() - 2);
        assertEquals(ACTION + "broadcast.PLAYLIST_EXPANDED", expandedIntent.getAction());
        Playlist expanded = expandedIntent.getParcelableExtra(EXTRA + "PLAYLIST");
        // Four tracks: item 0 is an asset file name, and item 3 comes from the feed as a URL with
        // its metadata filled in.
        assertEquals(4, expanded.size());
        assertEquals("track1.wav", expanded.getItem(0).getUri());
        assertTrue(expanded.getItem(0).isAsset());
        AudioItem episode = expanded.getItem(3);
        assertTrue(episode.getUri().endsWith("/episode2.wav"));
        assertEquals(TrackType.URL, episode.getType());
        assertEquals("Sprint tone|Stand-in Host|Stand-in Workout Podcast|2014", episode.getTitle() + "|"
                + episode.getArtist() + "|" + episode.getAlbum() + "|" + episode.getYear());

        try (InputStream in = app.openFileInput(FILE)) {
            // The saved JSON holds the same four entries under "tracks".
            assertEquals(4, new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("tracks").length());
        }
        Intent loadedIntent = load(FILE);
        assertEquals(ACTION + "broadcast.PLAYLIST_LOADED", loadedIntent.getAction());
        Playlist loaded = loadedIntent.getParcelableExtra(EXTRA + "PLAYLIST");
        // The reload matches the expanded playlist, and the repeat mode plus item 3's URI and year
        // survive the round trip.
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
        assertEquals(episode.getUri() + episode.getYear(), loaded.getItem(3).getUri() + loaded.getItem(3).getYear());
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        // The last argument is a time two days back (2 × 86400000 ms), which makes LOAD report
        // STALE.
        Playlist old = new Playlist(null, "folder", null, ExpandMode.AUTOMATIC, null, null,
                Collections.singletonList(new AudioItem("a.wav", "A", "", TrackType.ASSET)),
                System.currentTimeMillis() - 2 * 86400000L);
        Intent saved = handle("SAVE", new Intent().putExtra(EXTRA + "PLAYLIST", old).putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(ACTION + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("STALE", load(FILE).getStringExtra(EXTRA + "STATUS"));
        // A file that does not exist gives NOT_FOUND.
        assertEquals("NOT_FOUND", load("missing.json").getStringExtra(EXTRA + "STATUS"));
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            // The tracks array is never closed, so parsing fails.
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        for (Class<? extends IntentService> manager : MANAGERS) {
            Intent bad = handle(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "bad.json"));
            assertEquals(prefix(manager) + "broadcast.PLAYLIST_NOT_LOADED", bad.getAction());
            assertEquals("ERROR_LOADING", bad.getStringExtra(EXTRA + "STATUS"));
            String prefs = prefix(manager);
            // The status is also stored under "STATUS" in preferences named by the prefix without
            // its trailing dot.
            assertEquals("ERROR_LOADING", app.getSharedPreferences(prefs.substring(0, prefs.length() - 1), 0)
                    .getString("STATUS", null));
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() {
        // Only the folder is set; the expand is never meant to complete.
        Playlist sparse = new PlaylistBuilder(app).setFolder("folder").build();
        for (Class<? extends IntentService> manager : MANAGERS) {
            Intent expand = new Intent(prefix(manager) + "action.EXPAND", null, app, manager)
                    .putExtra(EXTRA + "PLAYLIST", sparse);
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expand)
                    .create();
            // CANCEL reaches the service before the EXPAND intent is handled.
            controller.get().onStartCommand(new Intent(prefix(manager) + "action.CANCEL"), 0, 1);
            // Counting first means only broadcasts from this handling are checked.
            int before = shadowOf(app).getBroadcastIntents().size();
            controller.handleIntent();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Exactly one broadcast, the ERROR with CANCELLED_EXPANDING; the class name labels any
            // failure with the manager that caused it.
            assertEquals(manager.getSimpleName(), before + 1, sent.size());
            assertEquals(prefix(manager) + "broadcast.ERROR", sent.get(before).getAction());
            assertEquals("CANCELLED_EXPANDING", sent.get(before).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
