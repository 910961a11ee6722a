package com.bellatro.workout_music;

import android.content.DialogInterface;

/**
 * Stops loadTask and undoes the loading state. With no loadTask nothing is done, and dialog 3 is
 * not removed.
 */
final class CancelTaskOnCancelListenerB implements DialogInterface.OnCancelListener {
    final Audio38751 audio;

    CancelTaskOnCancelListenerB(Audio38751 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        if (audio.loadTask != null) {
            // cancel(true) allows the running background work to be interrupted.
            audio.loadTask.cancel(true);
            Audio38751.resetTrackInfoState(audio);
            Audio38751.clearTrackInfoLoading(audio);
            audio.removeDialog(3);
        }
    }
}
