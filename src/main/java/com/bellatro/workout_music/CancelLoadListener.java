/*
 * When the loading dialog is cancelled, this aborts the running track-info task with interrupt,
 * clears gettingTrackItem and trackInfoTask, and removes dialog 3. If no task is set, the cancel
 * does nothing.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {
    final Audio38746 activity;

    CancelLoadListener(Audio38746 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.gettingTrackItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }
}
