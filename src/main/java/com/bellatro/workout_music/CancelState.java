/*
 * Plain enum of task stages; no constant carries data or behaviour.
 */
package com.bellatro.workout_music;

/** Life cycle of a playlist builder or serializer task. */
public enum CancelState {
    PENDING, RUNNING, FINISHED, CANCELLED, FAILED
}
