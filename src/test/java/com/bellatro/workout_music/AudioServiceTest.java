/*
 * Exercises AudioService directly. The test binds to it to get the instance, gives it a two-track
 * asset playlist, and sends play and pause intents through onStartCommand. A receiver on the
 * application records each STATE_CHANGED state and each NOW_PLAYING_TEXT_CHANGED text in arrival
 * order, while the main looper clock is advanced so the 1000 ms tracks reported by
 * ShadowMediaPlayer end on schedule. A second test checks TimeFormatter output for seconds,
 * minutes and hours.
 */
package com.bellatro.workout_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * A broadcast with a STATE extra goes into states; any other goes into texts.
     */
    private final List<String> states = new ArrayList<String>();
    private final List<String> texts = new ArrayList<String>();
    private AudioService service;

    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra("com.bellatro.workout_music.extra.TRACK_INDEX", index), 0, 1);
        // Idling after each command lets its broadcasts reach the lists before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesAndAdvancesThroughThePlaylist() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.bellatro.workout_music.broadcast.STATE_CHANGED");
        filter.addAction("com.bellatro.workout_music.broadcast.NOW_PLAYING_TEXT_CHANGED");
        // An IntentFilter matches only if every category of the intent is in the filter, so
        // broadcasts carrying DEFAULT need this category to be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.bellatro.workout_music.extra.STATE");
                if (state != null) {
                    states.add(state);
                } else {
                    texts.add(intent.getStringExtra("com.bellatro.workout_music.extra.NOW_PLAYING_TEXT"));
                }
            }
        }, filter);
        // onBind returns a ServiceBinder whose getService gives the running instance, so the test
        // can call it directly.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent("com.bellatro.workout_music.audio.action.START"))).getService();
        Playlist playlist = new Playlist(null, "Audio38738/playlist_339043_310920_38738", "Audio38738", null, null,
                RepeatMode.OFF, Arrays.asList(new AudioItem("track1.wav", "One", "", TrackType.ASSET),
                        new AudioItem("track2.wav", "Two", "", TrackType.ASSET)), 0);
        service.setPlaylist(playlist);
        // Before anything plays, the text is the no_track string.
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());

        send(service.getPlayAction(), 0);
        // Playing index 0 broadcasts Preparing then Playing, and the text "One".
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(Arrays.asList("One"), texts);
        assertEquals(1000, service.getDuration());
        // 400 ms played, then 400 ms paused, leaving 600 ms of the 1000 ms track after resuming.
        idleFor(400);
        send(service.getPauseAction(), 0);
        idleFor(400);
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals(PlayerState.Playing, playlist.getPlayerState());

        // 700 ms is past the 600 ms left, so the track ends and index 1 starts; its Preparing and
        // Playing are entries 4 and 5 of states.
        idleFor(700);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(Arrays.asList("Preparing", "Playing"), states.subList(4, 6));

        // Track Two lasts 1000 ms. With repeat OFF, playback stops after the last track and clears
        // the current item.
        idleFor(1100);
        assertEquals(PlayerState.Stopped, service.getState());
        assertNull(service.getCurrentItem());

        // With ONE_TRACK, waiting past the end of track 1 replays the same track, so the index
        // stays 1 and entries 7 to 10 show Preparing and Playing twice.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        idleFor(1100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states.subList(7, 11));
    }

    @Test
    public void formatsTimes() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65999 ms gives 1:05, so part seconds are dropped; from 3600000 ms an hours field is
        // added.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:09", TimeFormatter.format(3609000));
    }
}
