/*
 * Static helper that turns a millisecond count into a clock string.
 */
package com.bellatro.workout_music;

import java.util.Locale;

/** Playback times for the time labels. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    static String format(int milliseconds) {
        // Whole seconds, truncated. 65000 gives 65 s, shown as 1:05. 3725000 gives 3725 s: hours
        // 1, minutes 3725/60%60 = 2, seconds 5, shown as 1:02:05.
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
