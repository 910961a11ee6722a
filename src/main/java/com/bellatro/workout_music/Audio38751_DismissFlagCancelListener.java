/*
 * Cancel-path counterpart of Audio38751_ClearFlagClickListener; both reset showingTrackInfo, which
 * the tasks that open dialog 2 set to true.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog is cancelled, for example with back.
 */
final class Audio38751_DismissFlagCancelListener implements DialogInterface.OnCancelListener {
    final Audio38751 audio;

    Audio38751_DismissFlagCancelListener(Audio38751 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
