package com.bellatro.workout_music;

// The Android build would generate this class; Maven doesn't, so it is written here.
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
