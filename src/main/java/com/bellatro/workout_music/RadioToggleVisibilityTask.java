/*
 * A runnable that makes the radio screen's current time view blink, using pendingAutoPlay as its
 * visible or hidden phase.
 */
package com.bellatro.workout_music;

import android.view.View;

final class RadioToggleVisibilityTask implements Runnable {
    final Audio38749 activity;

    RadioToggleVisibilityTask(Audio38749 activity) {
        this.activity = activity;
    }

    // Blinks the current time view by flipping its visibility on each run.
    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            // Example: false hides the view and flips the flag to true, so the next run shows it.
            // With no time view, the flag is not flipped.
            if (activity.pendingAutoPlay) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.pendingAutoPlay = (!activity.pendingAutoPlay);
        }
    }
}
