/*
 * Clears showingTrackInfo on any dialog button click, whichever button was pressed, so the track
 * info dialog is no longer marked as showing.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

final class ClearFlagClickListener implements DialogInterface.OnClickListener {
    final Audio38749 audio;

    ClearFlagClickListener(Audio38749 audio) {
        this.audio = audio;
    }

    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
