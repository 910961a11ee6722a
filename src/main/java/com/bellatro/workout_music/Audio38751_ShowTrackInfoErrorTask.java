/*
 * Failure path for the Audio38751 track info lookup; unlike the success paths it leaves
 * trackInfoTask, trackInfoItem and showingTrackInfo unchanged.
 */
package com.bellatro.workout_music;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure. No track info dialog is opened.
 */
final class Audio38751_ShowTrackInfoErrorTask implements Runnable {
    final Audio38751 audio;

    Audio38751_ShowTrackInfoErrorTask(Audio38751 audio) {
        this.audio = audio;
    }

    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
