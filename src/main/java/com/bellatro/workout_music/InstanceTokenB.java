package com.bellatro.workout_music;

public final class InstanceTokenB {
    /**
     * Built through the package-private byte overload; the marker value is ignored.
     */
    private InstanceTokenB() {}

    // Lets the holder class reach the private constructor.
    InstanceTokenB(byte marker) {
        this();
    }
}
