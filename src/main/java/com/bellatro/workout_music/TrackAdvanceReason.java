/*
 * Two-value enum saying why playback moved to another track.
 */
package com.bellatro.workout_music;

/** MANUAL: the user asked for another track; COMPLETED: the current track ended. */
public enum TrackAdvanceReason {
    MANUAL, COMPLETED
}
