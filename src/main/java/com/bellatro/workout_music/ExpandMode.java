/*
 * One-constant enum; Playlist parcels it by name and writes null when it is unset.
 */
package com.bellatro.workout_music;

public enum ExpandMode {
    AUTOMATIC
}
