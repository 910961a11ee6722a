/*
 * Turns user drags of the seek bar into seeks on the audio service and keeps the current-time
 * label in step. Progress changes made by code are ignored.
 */
package com.bellatro.workout_music;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio38749 audio;

    SeekBarChangeListener(Audio38749 audio) {
        this.audio = audio;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            // When playback is not active, the label still follows the drag but no seek is sent.
            if (audio.isPlaybackActive()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    /**
     * No work is needed when a drag starts or stops, because every step arrives through
     * onProgressChanged.
     */
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
