/*
 * Renaming a constant breaks playlists saved under the old name.
 */
package com.bellatro.workout_music;

/** Stored and sent by name. */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
