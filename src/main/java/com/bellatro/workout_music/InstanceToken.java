package com.bellatro.workout_music;

/**
 * Built through the package-private byte overload; the marker value is ignored.
 */
public final class InstanceToken {
    private InstanceToken() {}

    // Lets the holder class reach the private constructor.
    InstanceToken(byte marker) {
        this();
    }
}
