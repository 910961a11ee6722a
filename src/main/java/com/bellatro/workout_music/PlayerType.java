/*
 * The service puts STREAM's ordinal into every STATE_CHANGED broadcast.
 */
package com.bellatro.workout_music;

/** How the service plays a track; the ordinal is the PLAYER_TYPE extra the screens send. */
public enum PlayerType {
    STREAM
}
