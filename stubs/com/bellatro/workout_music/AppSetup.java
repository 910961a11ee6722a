package com.bellatro.workout_music;

import android.app.Activity;

/**
 * Stand-in for the outside app-wide setup hook run at the end of each screen's onCreate, which is
 * not part of this build: it does nothing.
 */
final class AppSetup {
    static void init(Activity activity) {
    }
}
