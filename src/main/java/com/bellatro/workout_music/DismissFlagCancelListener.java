/*
 * Clears showingTrackInfo when a dialog is cancelled, for example by the back key, which matches
 * what ClearFlagClickListener does for button clicks.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {
    final Audio38749 audio;

    DismissFlagCancelListener(Audio38749 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
