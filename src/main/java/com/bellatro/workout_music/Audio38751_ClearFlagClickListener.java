/*
 * Button handler for Audio38751's track info dialog that marks it as no longer shown;
 * Audio38751_DismissFlagCancelListener covers the cancel path.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo for any button; the button index is ignored.
 */
final class Audio38751_ClearFlagClickListener implements DialogInterface.OnClickListener {
    final Audio38751 audio;

    Audio38751_ClearFlagClickListener(Audio38751 audio) {
        this.audio = audio;
    }

    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
