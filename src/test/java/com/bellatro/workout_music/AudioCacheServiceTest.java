/*
 * Exercises AudioCacheService against an in-process HttpServer on a free loopback port that serves
 * one audio/mpeg body and one text/html body. Each step starts the service with an action intent,
 * then drains the main looper and runs every IntentService it started, in start order, so
 * downloads and index work finish before the asserts. AsyncTasks run on the calling thread, which
 * keeps every step synchronous. One test checks that the cache index survives destroy and a fresh
 * instance; the other checks that failed downloads leave no file and broadcast ERROR.
 */
package com.bellatro.workout_music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Arbitrary bytes; only byte-for-byte equality with the downloaded file is checked.
     */
    private static final byte[] TRACK = "ID3 not really an mp3".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from the real port after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", TRACK));
        // Same .mp3 suffix as the good track but an HTML content type, so this case differs from
        // the good one only in its type.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html", "<html/>".getBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Runnable::run executes each AsyncTask on the caller's thread instead of a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends a fixed Content-Length equal to the body size; close finishes the exchange.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Starts the service with an action, then runs the IntentServices it starts in turn. */
    private ServiceController<AudioCacheService> start(ServiceController<AudioCacheService> service, String action, String uri) {
        Intent intent = new Intent("com.bellatro.workout_music.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.bellatro.workout_music.extra.FROM_URI", uri);
        // With null a new service is built and created; otherwise the same instance gets the new
        // intent, so state from earlier actions carries over.
        service = (service != null) ? service.withIntent(intent) : Robolectric.buildService(AudioCacheService.class, intent).create();
        // flags 0 and startId 1.
        service.startCommand(0, 1);
        runStartedServices();
        return service;
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each pass takes the next started service, runs it and then idles before the next lookup,
        // so services started by a handler or its posted work are picked up too. The loop ends
        // when no started intent remains.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            try {
                // The class comes from the intent's component; a name that does not resolve fails
                // the test with an AssertionError.
                Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
                Robolectric.buildIntentService(cls, next).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void downloadsKeepsTheIndexOverARestartAndDeletes() throws Exception {
        String url = base + "/track.mp3";
        // The index is loaded first, so the download is recorded in it.
        ServiceController<AudioCacheService> first = start(null, "LOAD_CACHE", null);
        start(first, "DOWNLOAD", url);
        File file = new File(first.get().getFilePath(url));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(CacheState.DOWNLOADED, first.get().getStatus(url));
        // Runs whatever the service starts while being destroyed before the second instance loads
        // the index.
        first.destroy();
        runStartedServices();

        ServiceController<AudioCacheService> second = start(null, "LOAD_CACHE", null);
        // The new instance only knows the URL through what the first one persisted.
        assertTrue(second.get().isCached(url));
        start(second, "DELETE", url);
        // DELETE removes both the file and its index entry.
        assertFalse(file.exists());
        assertFalse(second.get().isCached(url));
    }

    @Test
    public void missingOrHtmlLeavesNoFileAndReportsTheError() {
        ServiceController<AudioCacheService> service = start(null, "START", null);
        // One URL the server answers with 404, and one served as text/html.
        for (String url : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
            start(service, "DOWNLOAD", url);
            assertEquals(CacheState.ERROR, service.get().getStatus(url));
            assertFalse(new File(service.get().getFilePath(url)).exists());
            // The temp path is checked too, so a partial download is not left behind.
            assertFalse(new File(service.get().getTempPath(url)).exists());
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The last broadcast must be ERROR, carrying the failing URL in the FILE extra.
            Intent last = sent.get(sent.size() - 1);
            assertEquals("com.bellatro.workout_music.AudioCache.broadcast.ERROR", last.getAction());
            assertEquals(url, last.getStringExtra("com.bellatro.workout_music.extra.FILE"));
        }
    }
}
