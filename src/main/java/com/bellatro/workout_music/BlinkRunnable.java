package com.bellatro.workout_music;

final class BlinkRunnable implements Runnable {
	final Audio38736 audio;
	BlinkRunnable(Audio38736 audioActivity) {
		audio = audioActivity;
	}

	@Override
	public final void run() {
		if (audio.currentTimeView != null) {
			// Visibility 0 is VISIBLE and 4 is INVISIBLE, which keeps the layout space. The flag
			// flips on each run.
			if (audio.blinkVisible) {
				audio.currentTimeView.setVisibility(0);
			} else {
				audio.currentTimeView.setVisibility(4);
			}
			audio.blinkVisible = (audio.blinkVisible ? false : true);
		}
	}
}
