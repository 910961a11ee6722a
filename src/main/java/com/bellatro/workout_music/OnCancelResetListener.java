/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled. The
 * dialog argument is not used.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

final class OnCancelResetListener implements DialogInterface.OnCancelListener {
    final Audio38746 activity;

    OnCancelResetListener(Audio38746 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
