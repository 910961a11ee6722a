/*
 * A runnable that scrolls a scroll view back to activity.trackInfoScrollY, read when it runs
 * rather than when it is built, with horizontal scroll set to 0.
 */
package com.bellatro.workout_music;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final Audio38746 activity;
    final ScrollView scrollView;

    ScrollToPositionTask(Audio38746 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
