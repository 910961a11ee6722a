/*
 * A one-method callback that hands a StreamInfo to its implementer.
 */
package com.bellatro.workout_music;

/** Receives the status of a live stream, on the main thread. */
interface StreamInfoListener {
    void onStreamInfo(StreamInfo streamInfo);
}
