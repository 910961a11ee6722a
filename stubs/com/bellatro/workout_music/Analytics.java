package com.bellatro.workout_music;

/**
 * Stand-in for the outside analytics service, which is not part of this build: analytics is never
 * enabled.
 */
final class Analytics {
    static boolean isEnabled() {
        return false;
    }
}
