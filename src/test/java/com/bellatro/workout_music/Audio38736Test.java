/*
 * Drives the Audio38736 screen with a ServiceHost beside it. Each helper performs one action and
 * then calls host.run(), so every assertion reads the service and the views after the host has
 * run. The media player shadow reports 65000 ms for every source, so the total time label reads
 * 1:05. Context menu items are picked by group and row. As the assertions show, group 6 opens the
 * track-info dialog and group 3 sends a ringtone intent of alarm type.
 */
package com.bellatro.workout_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The launcher screen: its two asset tracks, the controls, the track menu, the options menu and navigation. */
@RunWith(RobolectricTestRunner.class)
public class Audio38736Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Audio38736 activity;

    @Before
    public void setUp() {
        // Every data source reports a 65000 ms duration, prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Created before the activity is built and run after setup, the same order AppLauncher
        // uses.
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio38736.class).setup().get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void contextMenu(int group, int position) {
        ServiceHost.contextItem(activity, group, position);
        host.run();
    }

    private int drawable(int id) {
        // Compares indicator icons by the resource id their drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsPausesSkipsAndSetsShuffleAndRepeat() {
        assertEquals(2, activity.getListAdapter().getCount());
        assertEquals("Easy Start", ((AudioItem) activity.getListAdapter().getItem(0)).getTitle());
        // equals, not identity: the screen's playlist and the service's must hold equal content.
        assertTrue(activity.playlist.equals(host.service.getPlaylist()));

        // With no row chosen, play starts row 0, "Easy Start".
        click(R.id.play);
        assertEquals(PlayerState.Playing, host.service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Easy Start", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        click(R.id.pause);
        assertEquals(PlayerState.Paused, host.service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Next from row 0 of two reaches "Build Up", and prev returns to row 0.
        click(R.id.next);
        assertEquals("Build Up", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Easy Start", text(R.id.track_title));

        // One shuffle click turns SHUFFLE on. One repeat click gives ONE_TRACK; Audio38738Test
        // shows a second click reaching repeat-all.
        click(R.id.indicator_shuffle_box);
        click(R.id.indicator_repeat_box);
        assertEquals(PlaylistMode.SHUFFLE, host.service.getPlaylist().getPlaylistMode());
        assertEquals(RepeatMode.ONE_TRACK, host.service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));
    }

    @Test
    public void trackMenuShowsTagsSetsRingtoneAndOptionsShareAndShowAbout() {
        // Maps every file-descriptor source to the key "asset", so the artist added under that key
        // applies to asset tracks opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Coach");
        // The ringtone item below runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Track info for row 1 combines the retriever's artist, "Coach", with the playlist's
        // description for that row.
        contextMenu(6, 1);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Coach", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Raise the pace", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        contextMenu(3, 1);
        // The first intent the host kept aside: the ringtone request for row 1, "track2.wav", with
        // the alarm ringtone type.
        Intent ringtone = host.others.get(0);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals("track2.wav", ((AudioItem) ringtone.getParcelableExtra(
                "com.bellatro.workout_music.SetRingtoneService.AUDIO_ITEM")).getUri());
        assertEquals(RingtoneManager.TYPE_ALARM, ringtone.getIntExtra(
                "com.bellatro.workout_music.SetRingtoneService.RINGTONE_TYPE", -1));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text names the current track. After prev, that is "Easy Start".
        assertEquals("Listening to Easy Start", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void navigationReachesTheOtherScreensAndHomeComesBackHere() {
        String[] classes = app.getResources().getStringArray(R.array.activity_classes);
        for (int position = 1; position <= 4; position++) {
            // Positions 1 to 4 each start the class named at that position in activity_classes,
            // prefixed with the package name.
            activity.getSupportActionBar().setSelectedNavigationItem(position);
            // Idled so work posted by the selection runs before the started activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(app.getPackageName() + "." + classes[position], next.getComponent().getClassName());
        }
        // After every navigation, the list selection is back on this screen's own position, 0.
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());

        Audio38751 other = Robolectric.buildActivity(Audio38751.class).setup().get();
        // The home item on another screen returns here.
        assertTrue(shadowOf(other).clickMenuItem(android.R.id.home));
        Intent home = shadowOf(other).getNextStartedActivity();
        assertEquals(Audio38736.class.getName(), home.getComponent().getClassName());
        // Masked, because the intent may carry other flags besides CLEAR_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
