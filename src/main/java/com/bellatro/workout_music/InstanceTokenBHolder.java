/*
 * Holds one shared InstanceTokenB, built through its byte-marker constructor when this class
 * initializes.
 */
package com.bellatro.workout_music;

final class InstanceTokenBHolder {
    public static final InstanceTokenB INSTANCE = new InstanceTokenB((byte) 0);

}
