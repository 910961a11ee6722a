/*
 * Each run toggles the current-time view between visible and invisible, so repeated posting makes
 * it blink. trackInfoEnabled holds the state to apply next.
 */
package com.bellatro.workout_music;

import android.view.View;

final class BlinkIndicatorTask implements Runnable {
    final Audio38751 audio;

    BlinkIndicatorTask(Audio38751 audio) {
        this.audio = audio;
    }

    public final void run() {
        if (audio.currentTimeView == null) {
            return;
        }

        int visibility;
        if (audio.trackInfoEnabled) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        audio.currentTimeView.setVisibility(visibility);
        // The flag is flipped after it is applied, so true shows the view now and hides it on the
        // next run.
        audio.trackInfoEnabled = !audio.trackInfoEnabled;
    }
}
