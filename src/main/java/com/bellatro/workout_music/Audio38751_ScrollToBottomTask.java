/*
 * Restores the track info scroll position on the given ScrollView; ScrollView.scrollTo clamps to
 * the content height, so a larger offset stops at the end.
 */
package com.bellatro.workout_music;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset trackInfoScrollY. The horizontal position is always set to 0.
 */
final class Audio38751_ScrollToBottomTask implements Runnable {
    final Audio38751 audio;
    final ScrollView scrollView;

    Audio38751_ScrollToBottomTask(Audio38751 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
