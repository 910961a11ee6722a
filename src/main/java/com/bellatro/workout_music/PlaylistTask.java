/*
 * A task starts PENDING; subclasses move it through RUNNING to FINISHED, FAILED or CANCELLED.
 * These checks all read one volatile field.
 */
package com.bellatro.workout_music;

/**
 * State shared by PlaylistBuilder and PlaylistSerializer. A playlist manager cancels a task from
 * the main thread while it runs on the worker, so the state is volatile.
 */
abstract class PlaylistTask {
    volatile CancelState state = CancelState.PENDING;

    boolean isPending() {
        return state == CancelState.PENDING;
    }

    boolean isRunning() {
        return state == CancelState.RUNNING;
    }

    boolean isCancelled() {
        return state == CancelState.CANCELLED;
    }
}
