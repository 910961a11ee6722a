package com.bellatro.workout_music;

import android.app.Activity;

/**
 * Stand-in for the outside analytics service's session hooks, which are not part of this build:
 * every hook does nothing.
 */
final class AnalyticsHelper {
    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void flush() {
    }

    static void onPause(Activity activity) {
    }

    static void stopSession() {
    }

    static void restartSession() {
    }

    static void onBackPressed(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }
}
