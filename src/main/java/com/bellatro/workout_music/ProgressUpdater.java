/*
 * A self-rescheduling tick that sets the seek bar to the player's position and updates the time
 * label. While the player is playing, it reposts progressRunnable on the seek bar every 1000 ms.
 * If there is no service or no seek bar, run does nothing.
 */
package com.bellatro.workout_music;

final class ProgressUpdater implements Runnable {
    final Audio38746 activity;

    ProgressUpdater(Audio38746 activity) {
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
            // A position of -1 is still passed to setProgress unchanged; only the label shows
            // "0:00" instead of a formatted time.
            if (progress != -1) {
                activity.seekBar.setProgress(progress);
                activity.setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                activity.seekBar.setProgress(progress);
                activity.setCurrentTimeText("0:00");
            }
            if (activity.audioService.isPlaying()) {
                // The activity's progressRunnable field is reposted, not this object. Once
                // playback stops, the chain ends until something posts it again.
                activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
            }
        }
    }
}
