/*
 * Cancel handler for Audio38751's dialog 3, which stays up while track info loads; it drops the
 * pending lookup state held on the activity.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

/**
 * Stops trackInfoTask and undoes the loading state. With no trackInfoTask nothing is done, and
 * dialog 3 is not removed.
 */
final class Audio38751_CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio38751 audio;

    Audio38751_CancelTaskOnCancelListener(Audio38751 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        if (audio.trackInfoTask != null) {
            // cancel(true) allows the running background work to be interrupted.
            audio.trackInfoTask.cancel(true);
            // Both fields are cleared so no later code sees a stale item or a task that was
            // cancelled.
            audio.trackInfoItem = null;
            audio.trackInfoTask = null;
            audio.removeDialog(3);
        }
    }
}
