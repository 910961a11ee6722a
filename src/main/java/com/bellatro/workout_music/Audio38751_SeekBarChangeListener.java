/*
 * Turns user drags on Audio38751's seek bar into service seeks and time label updates; the start
 * and stop tracking callbacks do nothing.
 */
package com.bellatro.workout_music;

import android.widget.SeekBar;

final class Audio38751_SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio38751 audio;

    Audio38751_SeekBarChangeListener(Audio38751 audio) {
        this.audio = audio;
    }

    /**
     * Only user drags act here. setProgress calls from code arrive with fromUser false, so
     * progress updates never seek the service.
     */
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With no bound service, a drag moves the thumb but updates neither the service nor the
        // label.
        if (fromUser && audio.audioService != null) {
            // The time label follows the drag even when not playing this playlist; only the seek
            // needs it.
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
