package com.bellatro.workout_music;

import android.view.View;

final class BlinkRunnable implements Runnable {
	final Audio38736 audio;
	BlinkRunnable(Audio38736 audioActivity) {
		audio = audioActivity;
	}

	@Override
	public final void run() {
		if (audio.currentTimeView != null) {
			// INVISIBLE keeps the layout space. The flag flips on each run.
			if (audio.blinkVisible) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			audio.blinkVisible = (audio.blinkVisible ? false : true);
		}
	}
}
