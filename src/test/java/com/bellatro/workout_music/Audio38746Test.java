/*
 * Drives the Audio38746 screen: three rows, the third a remote URI. Every source the media player
 * is asked about is recorded in played and reports 60000 ms. Each helper acts and then runs the
 * host or idles the main looper, so assertions see the updated service and views. The shadow
 * metadata and the injected load failure are keyed by that same remote URI.
 */
package com.bellatro.workout_music;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio38746 screen as the program joins it: its playlist, AudioService, dialogs and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio38746Test {
    /**
     * Row 2's source. The same string keys the shadow metadata and the injected failure, so it
     * must match the playlist's URI exactly.
     */
    private static final String REMOTE = "http://localhost:8089/episode1.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Data sources in the order the player was asked about them. Index 0 is the first one played.
     */
    private final List<DataSource> played = new ArrayList<DataSource>();
    private ServiceHost host;
    private Audio38746 activity;

    @Before
    public void openScreen() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio38746.class).setup().get();
        host.run();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void opensWithItsTracksBackgroundAndNavigationList() {
        assertEquals(3, activity.getListAdapter().getCount());
        assertEquals("Remote Session", ((AudioItem) activity.getListAdapter().getItem(2)).getTitle());
        ImageView background = (ImageView) activity.findViewById(R.id.background_image);
        assertEquals(R.drawable.audio38746_background_image,
                shadowOf(background.getDrawable()).getCreatedFromResId());
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(5, bar.getNavigationItemCount());
        assertEquals(2, bar.getSelectedNavigationIndex());
    }

    @Test
    public void playsTheRemoteTrackAndControlsPlayback() {
        shadowOf(activity.getListView()).performItemClick(2);
        host.run();
        // The first source the player saw is row 2's remote URI.
        assertEquals(DataSource.toDataSource(REMOTE), played.get(0));
        assertEquals(PlayerState.Playing, host.service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(PlayerState.Paused, host.service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(PlayerState.Playing, host.service.getState());

        // Prev from row 2 reaches row 1, "Power Hour", and next returns to the remote row.
        click(R.id.prev);
        assertEquals("Power Hour", host.service.getCurrentItem().getTitle());
        click(R.id.next);
        assertEquals(REMOTE, host.service.getCurrentItem().getUri());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, so the screen seeks the service to 30000 ms. After the idle the label
        // reads 0:30 (30 s, under an hour).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, host.service.getPosition());
        assertEquals("0:30", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        click(R.id.indicator_shuffle_box);
        assertEquals(PlaylistMode.SHUFFLE, host.service.getPlaylistMode());
        // Shuffle on also raises a toast.
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, host.service.getRepeatMode());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(PlayerState.Stopped, host.service.getState());
        // Stop resets the current-time label to 0:00.
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void aTrackThatFailsToLoadSaysSoUntilAnotherPlays() {
        // Setting the remote URI as a data source now throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("no answer"));
        shadowOf(activity.getListView()).performItemClick(2);
        host.run();
        TextView title = (TextView) activity.findViewById(R.id.track_title);
        assertEquals(PlayerState.Stopped, host.service.getState());
        // A failed load leaves the service Stopped, and the title says it cannot play that track.
        assertEquals("Cannot play Remote Session", title.getText().toString());

        shadowOf(activity.getListView()).performItemClick(0);
        host.run();
        assertEquals(PlayerState.Playing, host.service.getState());
        // Playing another row replaces the failure message with that track's title.
        assertEquals("Lift Off", title.getText().toString());
    }

    @Test
    public void trackInfoOfTheRemoteTrackShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_ALBUM, "Episodes");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_YEAR, "2012");
        // contextItem returns true once the track-info item is handled, which starts a
        // RemoteTrackInfoLoader.
        assertTrue(ServiceHost.contextItem(activity, 6, 2));
        ((RemoteTrackInfoLoader) activity.trackInfoTask).get(20, TimeUnit.SECONDS);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remote Session", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Host", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Episodes", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2012", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void setsRingtoneSharesAndShowsAbout() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 1 on row 0 asks for a ringtone. The intent carries the item, its asset folder and
        // the ringtone type.
        assertTrue(ServiceHost.contextItem(activity, 1, 0));
        Intent ringtone = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals("Lift Off", ((AudioItem) ringtone.getParcelableExtra(
                "com.bellatro.workout_music.SetRingtoneService.AUDIO_ITEM")).getTitle());
        assertEquals("Audio38746/playlist_339043_310920_38746",
                ringtone.getStringExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                ringtone.getIntExtra("com.bellatro.workout_music.SetRingtoneService.RINGTONE_TYPE", -1));

        // Plays row 2, so the share text that follows is for the remote track.
        shadowOf(activity.getListView()).performItemClick(2);
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For a remote track the share text is the formatted "listening to" string, a space, and
        // the URI.
        assertEquals(activity.getString(R.string.listening_to, "Remote Session") + " " + REMOTE,
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The about dialog holds the app_version label, which AboutDialogsTest also checks.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.app_version));
    }
}
