/*
 * Drives the Audio38751 activity under Robolectric with a ShadowMediaPlayer that reports 100 s for
 * every source, so a seek to 65 s stays inside the track. Tests click views, pick menu items
 * through the activity shadow or fire context items through ServiceHost, then call deliver so
 * host.service has seen the screen's intents. Time is controlled by advancing the paused main
 * looper with idleFor, which is how the blinking time view is sampled in 500 ms steps. One test
 * builds a second activity one lifecycle step at a time to check binding when stop comes before
 * the service connects.
 */
package com.bellatro.workout_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The cool-down screen: its two asset tracks, the controls (the time blinks only while paused), track info and the menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio38751Test {
    private Application app;
    private ServiceHost host;
    private Audio38751 activity;

    @Before
    public void setUp() {
        // 100000 ms duration with no preparation delay, long enough for the 65000 ms seek below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio38751.class).setup().get();
        // Delivering here hands the service its playlist before any test runs, which the equality
        // check at the start of the first test depends on.
        deliver();
    }

    /**
     * idleFor moves the looper clock forward by millis and runs every task due by then; idle(0)
     * runs only what is due now.
     */
    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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
        // clickMenuItem returns false when no item has the id, so a missing menu item fails the
        // test instead of doing nothing.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        deliver();
    }

    private void contextItem(int group, int position) {
        // The helper returns whether the screen handled the item. There is no deliver here,
        // because these actions show dialogs or start activities and SetRingtoneService, and the
        // test reads those from the shadows directly.
        assertTrue(ServiceHost.contextItem(activity, group, position));
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndNavigatesToAnotherScreen() {
        assertEquals(2, activity.getListAdapter().getCount());
        // Reading rows through getChildAt works because setup() has already laid the list out.
        assertEquals("Slow Down", text(activity.getListView().getChildAt(0), R.id.row_title));
        assertEquals("Easy stretching", text(activity.getListView().getChildAt(1), R.id.row_description));
        assertTrue(activity.playlist.equals(host.service.getPlaylist()));

        // Picking navigation item 1 opens Audio38738; idle(0) lets the posted navigation handling
        // run first.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        idle(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".Audio38738", next.getComponent().getClassName());
        // After launching, the selected index is 4 rather than the tapped 1.
        assertEquals(4, activity.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void controlsDriveTheServiceAndTheTimeBlinksOnlyWhilePaused() {
        shadowOf(activity.getListView()).performItemClick(0);
        deliver();
        assertEquals(PlayerState.Playing, host.service.getState());
        assertEquals("Slow Down", text(activity.getListView().getRootView(), R.id.track_title));
        View time = activity.findViewById(R.id.time_current);
        // 1600 ms of playback spans several 500 ms blink steps, and the time stays visible
        // throughout.
        idle(1600);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.pause);
        assertEquals(PlayerState.Paused, host.service.getState());
        // While paused the view is hidden at 500 ms and shown again at 1000 ms, so it toggles
        // every 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // At 1500 ms into the pause the view is in a hidden phase; pressing play must still leave
        // it VISIBLE, so resuming restores it mid-blink.
        idle(500);
        click(R.id.play);
        assertEquals(PlayerState.Playing, host.service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(1600);
        assertEquals(View.VISIBLE, time.getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag. 65000 ms is shown as "1:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle(0);
        // Uses >= because playback may move on after the seek.
        assertTrue(host.service.getPosition() >= 65000);
        assertEquals("1:05", text(activity.getListView().getRootView(), R.id.time_current));

        click(R.id.next);
        assertEquals("Stretch", host.service.getCurrentItem().getTitle());
        click(R.id.prev);
        assertEquals("Slow Down", host.service.getCurrentItem().getTitle());
        // Pressing next while paused starts playback again.
        click(R.id.pause);
        click(R.id.next);
        assertEquals(PlayerState.Playing, host.service.getState());
        option(R.id.stop);
        assertEquals(PlayerState.Stopped, host.service.getState());
        assertNull(host.service.getCurrentItem());
        // After stop the time stays visible, because the blink runs only while paused.
        idle(1600);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void aStopBeforeTheServiceConnectsReleasesTheBinding() {
        // Stop comes before the service connection is delivered, and must still release the
        // binding.
        ActivityController<Audio38751> screen = Robolectric.buildActivity(Audio38751.class).create().start().stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // A second start binds again, and deliver completes the connection, so serviceBound turns
        // true.
        screen.start();
        deliver();
        assertTrue(screen.get().serviceBound);
    }

    @Test
    public void shuffleAndRepeatReachTheServicesPlaylist() {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, host.service.getPlaylist().getPlaylistMode());
        // One tap gives ONE_TRACK; the menu item then sets ALL_TRACKS directly.
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, host.service.getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
        // The result is read from the activity's playlist, so no deliver is needed here.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
    }

    @Test
    public void trackInfoRingtoneShareAndAbout() throws Exception {
        // Group 6 on row 1 loads info for "Stretch" on trackInfoTask. The test waits up to 20 s
        // for it, then idles so the result reaches the dialog.
        contextItem(6, 1);
        ((AsyncTask<?, ?, ?>) activity.trackInfoTask).get(20, TimeUnit.SECONDS);
        idle(0);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Stretch", text(info, R.id.title_text));
        // The artist row is GONE for this track instead of being shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Easy stretching", text(info, R.id.description_text));
        // The pending item is cleared once the dialog is shown.
        assertNull(activity.trackInfoItem);

        // Mounted storage lets the ringtone action go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 2 on row 1 starts SetRingtoneService with the row's item, the playlist folder and
        // the notification ringtone type.
        contextItem(2, 1);
        Intent ringtone = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals("Stretch", ((AudioItem) ringtone.getParcelableExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_ITEM")).getTitle());
        assertEquals("Audio38751/playlist_339043_310920_38751", ringtone.getStringExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra("com.bellatro.workout_music.SetRingtoneService.RINGTONE_TYPE", -1));

        // The menu share uses the current track while group 4 shares the tapped row; for asset
        // tracks no URL is added after the title.
        option(R.id.share);
        assertEquals("Listening to Slow Down", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 1);
        assertEquals("Listening to Stretch", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        option(R.id.about);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
