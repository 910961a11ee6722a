/*
 * Updates the radio screen's seek bar and current time text from the player position. While
 * playback continues, it reposts activity.progressUpdater after 1000 ms. A player that is not
 * playing ends the loop, and with no service or no seek bar, run does nothing.
 */
package com.bellatro.workout_music;

final class RadioProgressUpdater implements Runnable {
    final Audio38749 activity;

    RadioProgressUpdater(Audio38749 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService == null) {
            return;
        }
        int progress;
        if (activity.seekBar != null) {
            progress = activity.audioService.getPosition();
            // -1 still reaches setProgress; only the text is replaced with "0:00".
            if (progress != -1) {
                activity.seekBar.setProgress(progress);
                activity.setCurrentTime(TimeFormatter.format(progress));
            } else {
                activity.seekBar.setProgress(progress);
                activity.setCurrentTime("0:00");
            }
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
        }
    }
}
