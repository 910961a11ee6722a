/*
 * Drives the Audio38749 activity under Robolectric against a StandInServer on port 8089 and a
 * ShadowMediaPlayer whose info provider records every data source it is asked about. setUp builds
 * the activity, fills a MenuBuilder from its options panel and drains the main looper. Each test
 * then clicks views, picks menu or context items, and calls deliver so the screen's service
 * intents reach host.service before its state is read. The played list, server and host are fresh
 * for each test, and tearDown stops the server so the next setUp can listen on the same port.
 */
package com.bellatro.workout_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.StandInServer;

/** The radio screen: its live stream and asset tracks, track info from the stream's status page, the controls and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio38749Test {
    /**
     * Must name the port given to StandInServer in setUp, because both the prepared data source
     * and the share text are compared against this exact string.
     */
    private static final String STREAM = "http://localhost:8089/stream";
    /**
     * Sources are appended in the order the player asks for them, so the last entry is the one
     * most recently prepared.
     */
    private final List<DataSource> played = new ArrayList<>();
    private StandInServer server;
    private Application app;
    private ServiceHost host;
    private Audio38749 activity;
    private Menu menu;

    @Before
    public void setUp() throws Exception {
        // start returns the server, so it can be built, started and stored in one step.
        server = new StandInServer(8089).start();
        // Every source reports a 1000 ms duration and no preparation delay; keeping the source
        // lets a test check which URL was actually prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio38749.class).setup().get();
        // setup() leaves the test no menu to hold, so one is built here through onCreatePanelMenu;
        // option() later looks its items up by id.
        menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Runs the work that creation posted to the main looper, so tests start from a settled
        // screen.
        idle();
    }

    @After
    public void tearDown() {
        // Frees port 8089 for the next test's setUp.
        server.stop();
    }

    /**
     * Runs only the tasks already due and does not move the looper clock forward.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the screen sent AudioService to it, as the system would; it starts no other service. */
    private void deliver() {
        host.run();
        assertTrue(host.others.isEmpty());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void option(int id) {
        // Goes through onMenuItemSelected with the options panel feature, the same path a tap on
        // an options item takes; findItem gives null for an id that is not in the menu.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        deliver();
    }

    private String dialogText(int id) {
        // Reads only the most recent dialog, so call it after the dialog being checked has been
        // shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksBackgroundAndFrosting() {
        // Three rows, and row 0 is the live stream with type SHOUTCAST.
        assertEquals(3, activity.getListAdapter().getCount());
        assertEquals("Workout Radio Live", ((AudioItem) activity.getListAdapter().getItem(0)).getTitle());
        assertEquals(TrackType.SHOUTCAST, activity.playlist.getItem(0).getType());
        assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
        // The frosting colour is compared as an exact ARGB int.
        assertEquals(0x7f333333, ((ColorDrawable) activity.findViewById(R.id.background_frosting).getBackground()).getColor());
        // Equality right after setUp shows the activity handed its playlist to the service while
        // it was being created.
        assertTrue(activity.playlist.equals(host.service.getPlaylist()));
    }

    @Test
    public void theStreamPlaysFromItsUrlAndTheControlsDriveTheService() {
        // The row click only sends an intent; deliver hands it to the service, and only after that
        // is the stream URL the last source recorded.
        shadowOf(activity.getListView()).performItemClick(0);
        deliver();
        assertEquals(PlayerState.Playing, host.service.getState());
        assertEquals(DataSource.toDataSource(STREAM), played.get(played.size() - 1));
        assertEquals("Workout Radio Live", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        click(R.id.pause);
        assertEquals(PlayerState.Paused, host.service.getState());
        // next from the stream lands on "Radio Break". The state after prev is Playing even though
        // pause was pressed earlier, so changing track resumes playback.
        click(R.id.next);
        assertEquals("Radio Break", host.service.getCurrentItem().getTitle());
        click(R.id.prev);
        assertEquals("Workout Radio Live", host.service.getCurrentItem().getTitle());
        assertEquals(PlayerState.Playing, host.service.getState());

        option(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For the stream, the share text puts the URL after the title.
        assertEquals("Listening to Workout Radio Live " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));

        option(R.id.stop);
        assertEquals(PlayerState.Stopped, host.service.getState());
        // After stop the service holds no current item.
        assertNull(host.service.getCurrentItem());
    }

    @Test
    public void streamInfoShowsTheServersStatusAndTheStreamIsNoRingtone() throws Exception {
        // Holding a listener connection open makes the status page count one listener; reading 44
        // bytes blocks until the server is sending, so the connection is live before the info is
        // requested.
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read(new byte[44]);
            // Context group 6 on row 0 starts loadTask, which fetches the status page. The test
            // waits up to 20 s for it and then idles, so its result is posted to the dialog.
            ServiceHost.contextItem(activity, 6, 0);
            ((AsyncTask<?, ?, ?>) activity.loadTask).get(20, TimeUnit.SECONDS);
            idle();
        }
        // The title joins the track title and the server's current song, with a blank line between
        // them.
        assertEquals("Workout Radio Live\n\nStand-in Radio: Tone in C, 523 Hz", dialogText(R.id.title_text));
        // Listener and peak counts are 1 because of the connection held open above.
        assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals("Live stream", dialogText(R.id.description_text));

        // With storage mounted, the ringtone refusal below can only come from the track being a
        // stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deliver();
        // Group 1 on the stream row shows a toast and starts no service.
        ServiceHost.contextItem(activity, 1, 0);
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shuffleRepeatAndAboutWork() {
        // One tap turns shuffle on, and the mode reaches the service's playlist.
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, host.service.getPlaylist().getPlaylistMode());
        // Repeat cycles on each tap: one tap gives ONE_TRACK, as the cool-down test shows, and a
        // second gives ALL_TRACKS. The activity's own mode must match the service's.
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
        assertEquals(RepeatMode.ALL_TRACKS, activity.getRepeatMode());
        // The menu's shuffle-off item sets the activity's playlist back to SEQUENTIAL.
        option(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());

        option(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
