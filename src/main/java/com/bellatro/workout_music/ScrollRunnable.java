/*
 * Scrolls the given view to x 0 and the activity's trackInfoScrollY, reading that value when run
 * rather than when constructed.
 */
package com.bellatro.workout_music;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {

   final Audio38738 activity;
   final ScrollView scrollView;


   ScrollRunnable(Audio38738 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
   }
}
