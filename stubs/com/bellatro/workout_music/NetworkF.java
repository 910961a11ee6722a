package com.bellatro.workout_music;

/**
 * Stand-in for the wrapper of outside ad network F, which is not part of this build: it never
 * serves an ad and is never created; it has only AdNetwork's lifecycle calls.
 */
abstract class NetworkF extends AdNetwork {
}
