/*
 * Holds one shared InstanceToken, built through its byte-marker constructor when this class
 * initializes.
 */
package com.bellatro.workout_music;

final class InstanceTokenHolder {
    public static final InstanceToken INSTANCE = new InstanceToken((byte) 0);

}
