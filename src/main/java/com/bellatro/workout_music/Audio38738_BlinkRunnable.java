/*
 * Toggles the Audio38738 current-time view between visible and invisible, and keeps the phase in
 * the activity's blinkVisible field so it carries from one run to the next.
 */
package com.bellatro.workout_music;

import android.view.View;

final class Audio38738_BlinkRunnable implements Runnable {

   final Audio38738 activity;


   Audio38738_BlinkRunnable(Audio38738 activity) {
      this.activity = activity;
   }

   /**
    * Each run flips visibility once (shown, hidden). It does not re-post itself, so the caller
    * sets the pace.
    */
   @Override
   public final void run() {
      // With no view, nothing changes, not even the flag, so a later run resumes in the same
      // phase.
      if(this.activity.currentTimeView != null) {
         if(this.activity.blinkVisible) {
            this.activity.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.activity.currentTimeView.setVisibility(View.INVISIBLE);
         }

         // blinkVisible names the state to apply next. When it is true, this run shows the label
         // and flips the flag to false, so the following run hides it.
         this.activity.blinkVisible = !this.activity.blinkVisible;
      }

   }
}
