/*
 * Copies the audio service's playback position into the seek bar and the current-time text. It
 * reposts seekBarUpdater one second later only while the service reports it is playing, so the
 * refresh loop stops once playback ends.
 */
package com.bellatro.workout_music;

final class ProgressUpdateTask implements Runnable {
    final Audio38751 audio;

    ProgressUpdateTask(Audio38751 audio) {
        this.audio = audio;
    }

    public final void run() {
        // With no service, nothing is updated or reposted, which also ends the loop.
        if (audio.audioService == null) {
            return;
        }

        if (audio.seekBar != null) {
            int position = audio.audioService.getPosition();
            String timeText;
            // A position of -1 means no position is known; the bar still receives -1 and the text
            // falls back to "0:00".
            if (position != -1) {
                audio.seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
                audio.setCurrentTimeText(timeText);
            } else {
                audio.seekBar.setProgress(position);
                timeText = "0:00";
                audio.setCurrentTimeText(timeText);
            }

            // Keep updating once per second while playback runs
            if (audio.audioService.isPlaying()) {
                // Posting through the seek bar runs the update on the UI thread that owns the
                // view.
                audio.seekBar.postDelayed(audio.seekBarUpdater, 1000L);
            }
        }
    }
}
