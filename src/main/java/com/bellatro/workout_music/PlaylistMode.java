/*
 * Renaming a constant breaks loading of playlists saved under the old name.
 */
package com.bellatro.workout_music;

/** Play order of a playlist; stored and sent by name. */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
