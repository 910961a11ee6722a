/*
 * Steps one three-track Playlist through the repeat modes and then shuffle, checking the index
 * next and previous leave and whether next reports a move. Every step starts from the index the
 * step before left, so the assertions must stay in this order.
 */
package com.bellatro.workout_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final TrackAdvanceReason DONE = TrackAdvanceReason.COMPLETED;
    private static final TrackAdvanceReason MANUAL = TrackAdvanceReason.MANUAL;

    @Test
    public void nextAndPreviousFollowTheRepeatAndPlaylistModes() {
        Playlist playlist = new Playlist("id", "folder", null, null, null, null, Arrays.asList(
                new AudioItem("0", "", "", TrackType.ASSET), new AudioItem("1", "", "", TrackType.ASSET),
                new AudioItem("2", "", "", TrackType.ASSET)), 0);
        // Before any mode is set, previous on the first track is expected to stay at 0 rather than
        // wrap.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(DONE) && playlist.next(DONE));
        // A completed last track doesn't advance: next returns false and the index stays at 2,
        // while the manual skip below wraps to 0.
        assertFalse(playlist.next(DONE));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK replays only a completed track; a manual next still moves on, here from 0 to
        // 1.
        assertTrue(playlist.next(DONE));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps a completed last track to 0, and previous from 0 wraps back to 2.
        assertTrue(playlist.next(DONE));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.OFF);
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>(Arrays.asList(playlist.getCurrentIndex()));
        // Each completed next in shuffle must land on an unseen index (add returns false on a
        // repeat) until next returns false, by which point all three have played.
        while (playlist.next(DONE)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
    }
}
