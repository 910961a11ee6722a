package com.bellatro.workout_music;

final class Audio38738_BlinkRunnable implements Runnable {

   final Audio38738 activity;


   Audio38738_BlinkRunnable(Audio38738 activity) {
      this.activity = activity;
   }

   /**
    * Each run flips visibility once (0 shown, 4 hidden). It does not re-post itself, so the caller
    * sets the pace.
    */
   @Override
   public final void run() {
      if(this.activity.currentTimeView != null) {
         if(this.activity.extraFlag) {
            this.activity.currentTimeView.setVisibility(0);
         } else {
            this.activity.currentTimeView.setVisibility(4);
         }

         this.activity.extraFlag = !this.activity.extraFlag;
      }

   }
}
