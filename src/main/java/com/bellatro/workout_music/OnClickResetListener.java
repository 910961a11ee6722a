/*
 * Clears showingTrackInfo when any button of the attached dialog is clicked. Which button it was
 * is ignored.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

final class OnClickResetListener implements DialogInterface.OnClickListener {
    final Audio38746 activity;

    OnClickResetListener(Audio38746 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
