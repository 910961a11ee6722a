/*
 * Single-method interface for delivering a track's tags once they are read.
 */
package com.bellatro.workout_music;

/** Receives the tags of a track, on the main thread. */
interface MetadataListener {
    void onMetadataLoaded(StreamMetadata metadata);
}
