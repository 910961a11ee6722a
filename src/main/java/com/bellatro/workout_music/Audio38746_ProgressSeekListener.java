/*
 * Seek bar listener for an Audio38746. It sends user drags to the playback service as seeks and
 * moves the time label with the thumb, formatted by TimeFormatter. Nothing happens until
 * audioService is set.
 */
package com.bellatro.workout_music;

import android.widget.SeekBar;

final class Audio38746_ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio38746 activity;

    Audio38746_ProgressSeekListener(Audio38746 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act. Progress set by the updater is ignored here.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingCurrentPlaylist()) {
                // The service seeks only while the current playlist is playing. Otherwise only the
                // label moves.
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    /**
     * The start and end of a touch need no handling, since each drag step is already handled in
     * onProgressChanged.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
