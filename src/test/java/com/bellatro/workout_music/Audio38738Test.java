/*
 * Drives the Audio38738 screen against an HTTP server on port 8089 and a ServiceHost constructed
 * with Audio38738_PlaylistManager.class. The list then holds 4 rows, and row 2's URI is an episode
 * on that server. open() sets the activity up and runs the host, and the other helpers call
 * host.run() after each action. Group 6 of the context menu opens track info and group 1 sends a
 * ringtone intent, as the assertions show.
 */
package com.bellatro.workout_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Audio38738Test {
    private StandInServer server;
    private ServiceHost host;
    private Audio38738 activity;

    @Before
    public void setUp() throws Exception {
        // Port 8089 is the one in the episode URI asserted by the refresh check. The server is
        // stopped in tearDown.
        server = new StandInServer(8089).start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new ServiceHost(Audio38738_PlaylistManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the controller so a caller can pause, destroy or recreate the same activity. The
     * activity field always points at the latest screen.
     */
    private ActivityController<Audio38738> open() {
        ActivityController<Audio38738> controller = Robolectric.buildActivity(Audio38738.class).setup();
        activity = controller.get();
        host.run();
        return controller;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private boolean menu(int id) {
        boolean handled = shadowOf(activity).clickMenuItem(id);
        host.run();
        return handled;
    }

    private void contextMenu(int group, int position) {
        ServiceHost.contextItem(activity, group, position);
        host.run();
    }

    private int drawable(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTheExpandedFeedAndPlaysPausesSkipsAndStops() {
        open();
        ListAdapter adapter = activity.getListAdapter();
        assertEquals(4, adapter.getCount());
        assertEquals("Cardio Intro", ((AudioItem) adapter.getItem(0)).getTitle());
        assertEquals("Sprint tone", ((AudioItem) adapter.getItem(3)).getTitle());

        // Plays row 1, "Cardio Push". The seekbar becomes enabled and the labels read 0:00 of
        // 1:05, from the 65000 ms the shadow reports.
        activity.getListView().performItemClick(null, 1, 1);
        host.run();
        assertEquals(PlayerState.Playing, host.service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Cardio Push", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());

        click(R.id.pause);
        assertEquals(PlayerState.Paused, host.service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Next from row 1 reaches row 2, "Warm-up tone". Two prevs then go back to row 0, "Cardio
        // Intro".
        click(R.id.next);
        assertEquals("Warm-up tone", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Cardio Intro", text(R.id.track_title));
        // Stop leaves the service Stopped and shows the play button again.
        menu(R.id.stop);
        assertEquals(PlayerState.Stopped, host.service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aStopBeforeTheServiceConnectsReleasesTheBinding() {
        // Stopped before the host runs, so the service never connected. The stop must still
        // unbind, which shows as one unbound connection.
        ActivityController<Audio38738> screen = Robolectric.buildActivity(Audio38738.class).create().start().stop();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // Starting again and running the host binds a fresh connection.
        screen.start();
        host.run();
        assertTrue(screen.get().serviceConnected);
    }

    @Test
    public void shuffleAndRepeatStaySetWhenTheScreenIsOpenedAgain() {
        ActivityController<Audio38738> first = open();
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(R.id.indicator_shuffle));
        // One shuffle click turns it on. Two repeat clicks go through ONE_TRACK to repeat-all.
        click(R.id.indicator_shuffle_box);
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
        first.pause().stop().destroy();
        // Run after destroy so the host handles the departing screen before a new one opens.
        host.run();

        open();
        assertEquals(4, activity.getListAdapter().getCount());
        // A new screen instance reads back shuffle and repeat-all, and the row count stays at 4.
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
    }

    @Test
    public void trackMenuShowsTagsSetsRingtoneAndShares() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Coach");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();

        // Row 0 is an asset, so the "asset" metadata key supplies the artist "Coach". "Get moving"
        // is that row's description.
        contextMenu(6, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Coach", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Get moving", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // Group 1 on row 1 requests the ringtone for "track2.wav".
        contextMenu(1, 1);
        Intent ringtone = host.others.get(0);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals("track2.wav", ((AudioItem) ringtone.getParcelableExtra(
                "com.bellatro.workout_music.SetRingtoneService.AUDIO_ITEM")).getUri());

        activity.getListView().performItemClick(null, 0, 0);
        host.run();
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For an asset track the share text is only "Listening to" and the title, with no URI;
        // compare Audio38746Test, where a remote track adds its URL.
        assertEquals("Listening to Cardio Intro", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoAskedForBeforeARecreateOpensOnceThePlaylistIsBack() {
        ActivityController<Audio38738> controller = open();
        // A no-op executor keeps the track-info loader from ever running, so the request is still
        // pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ServiceHost.contextItem(activity, 6, 0);
        // Restored before the recreate, so the new screen's loader runs normally.
        ShadowPausedAsyncTask.reset();
        activity = controller.recreate().get();
        // Robolectric keeps no managed dialog across a recreate: the pending one is restored as Android does.
        activity.showDialog(3);
        // Running the host brings the playlist back, and only then does the restored dialog show
        // row 0's title.
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Cardio Intro", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(4, activity.getListAdapter().getCount());
    }

    @Test
    public void refreshExpandsTheFeedAboutOpensAndNavigationStartsAnotherScreen() {
        open();
        Playlist loaded = activity.playlist;
        menu(R.id.refresh);
        // Refresh builds a new playlist object from the feed, but the size stays 4 and row 2 is
        // the served episode.
        assertNotSame(loaded, activity.playlist);
        assertEquals(4, activity.playlist.size());
        assertEquals("http://localhost:8089/episode1.wav", activity.playlist.getItem(2).getUri());

        assertTrue(menu(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Navigation position 2 starts Audio38746.
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.bellatro.workout_music.Audio38746",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
