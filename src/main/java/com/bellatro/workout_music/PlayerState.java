/*
 * The service's player stages; Preparing covers the time between load and onPrepared.
 */
package com.bellatro.workout_music;

/** Stored and sent by name, so the mixed-case constants stay as they are. */
public enum PlayerState {
    Preparing, Stopped, Playing, Paused
}
