/*
 * One enum covers both download and playback states, so a single status field can hold either.
 */
package com.bellatro.workout_music;

/**
 * State of a cache entry: its download state, or the play state of its track.
 */
public enum CacheState {
  NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
}
