/*
 * Lets holders cancel a loader without knowing its concrete type.
 */
package com.bellatro.workout_music;

/**
 * A running track-info loader, as the screens hold it: the only thing they do with it is cancel it.
 * AsyncTask's cancel(boolean) implements it.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
