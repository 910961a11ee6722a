/*
 * On dialog cancel, stops any running loadTask with interruption, drops the pending track info and
 * removes dialog 3.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio38749 audio;

    CancelTaskOnCancelListener(Audio38749 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        // With no task running the cancel is ignored, and dialog 3 is left in place.
        if (audio.loadTask != null) {
            audio.loadTask.cancel(true);
            audio.pendingTrackInfo = null;
            audio.loadTask = null;
            audio.removeDialog(3);
        }
    }
}
