/*
 * Copies the service's playback position to the seek bar and the time label. While the service is
 * playing it posts the activity's progressUpdater to run again one second later.
 */
package com.bellatro.workout_music;

final class ProgressUpdateRunnable implements Runnable {

   final Audio38738 activity;


   ProgressUpdateRunnable(Audio38738 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if(this.activity.audioService != null) {
         if(this.activity.seekBar != null) {
            int extra = this.activity.audioService.getPosition();
            // A position of -1 is still written to the bar, but the label shows "0:00".
            if(extra != -1) {
               this.activity.seekBar.setProgress(extra);
               Audio38738.callSetCurrentTime(this.activity, Audio38738.formatTime(extra));
            } else {
               this.activity.seekBar.setProgress(extra);
               Audio38738.callSetCurrentTime(this.activity, "0:00");
            }

            if(this.activity.audioService.isPlaying()) {
               // Once playback stops, the loop ends and must be posted again to restart.
               this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000L);
            }
         }
      }

   }
}
