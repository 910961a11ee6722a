package com.bellatro.workout_music;

final class ProgressRunnable implements Runnable {
	final Audio38736 audio;
	ProgressRunnable(Audio38736 audioActivity) {
		audio = audioActivity;
	}
	
	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.progressBar != null) {
			    int time = audio.audioService.getPosition();
				// A position of -1 means none: the bar gets -1 and the text shows 0:00.
				if (time != -1) {
					audio.progressBar.setProgress(time);
					audio.setTimeText(Audio38736.formatTime(time));
				} else {
					audio.progressBar.setProgress(time);
					audio.setTimeText("0:00");
				}
				if (audio.audioService.isPlaying()) {
					// Reposts every second only while playing, so pausing ends the loop.
					audio.progressBar.postDelayed(audio.progressRunnable, 1000);
				}
			} else {
				// With no progress bar, the timer is cancelled instead.
				audio.cancelProgressTimer();
			}
		}
	}

}
