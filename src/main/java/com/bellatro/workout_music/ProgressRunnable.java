/*
 * Updates the seek bar and elapsed-time label from the service position. While playback continues,
 * it reposts itself every 1000 ms, so one post keeps the display ticking.
 */
package com.bellatro.workout_music;

final class ProgressRunnable implements Runnable {
	final Audio38736 audio;
	ProgressRunnable(Audio38736 audioActivity) {
		audio = audioActivity;
	}
	
	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
			    int time = audio.audioService.getPosition();
				// A position of -1 shows 0:00 instead of a formatted time, while the bar still
				// receives -1.
				if (time != -1) {
					audio.seekBar.setProgress(time);
					Audio38736.setCurrentTimeText(audio, Audio38736.formatTime(time));
				} else {
					audio.seekBar.setProgress(time);
					Audio38736.setCurrentTimeText(audio, "0:00");
				}
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressRunnable, 1000);
				}
			}
		}
	}

}
