/*
 * Scrolls the given view to x 0 and Audio38736's trackInfoScrollY, reading the value at run time
 * rather than at construction.
 */
package com.bellatro.workout_music;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {

   final Audio38736 activity;
   final ScrollView scrollView;


   ScrollToPositionRunnable(Audio38736 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
   }
}
