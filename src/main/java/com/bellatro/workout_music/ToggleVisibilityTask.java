/*
 * A runnable that makes the current time view blink, using expandingPlaylist as the visible or
 * hidden phase that each run flips.
 */
package com.bellatro.workout_music;

import android.view.View;

final class ToggleVisibilityTask implements Runnable {
    final Audio38746 activity;

    ToggleVisibilityTask(Audio38746 activity) {
        this.activity = activity;
    }

    // Blinks the current time view by flipping its visibility on each run.
    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            // Example: false hides the view and sets the flag to true, so the next run shows it.
            // With no time view, nothing changes.
            if (activity.expandingPlaylist) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.expandingPlaylist = (!activity.expandingPlaylist);
        }
    }
}
