package com.bellatro.workout_music;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {
    final Audio38746 activity;

    CancelLoadListener(Audio38746 buddy) {
        activity = buddy;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // A null task means nothing is loading, so the dialog is left alone.
        if (activity.trackInfoTask != null) {
            // The task field is not cleared, so a later cancel runs on the same task again.
            activity.trackInfoTask.cancel(true);
            Audio38746.access$4900(activity);
            Audio38746.access$4200(activity);
            activity.removeDialog(3);
        }
    }
}
