/*
 * Seek bar listener for an Audio38738. It turns user drags into seeks on the playback service and
 * keeps the time label in step with the thumb.
 */
package com.bellatro.workout_music;

import android.widget.SeekBar;

final class Audio38738_ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

   final Audio38738 activity;


   Audio38738_ProgressSeekListener(Audio38738 activity) {
      this.activity = activity;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only user drags act, and only once the playback service is bound.
      if(fromUser && this.activity.audioService != null) {
         // Seeks only when this activity's playlist is the one playing. The time label follows the
         // thumb either way.
         if(this.activity.isPlayingThisPlaylist()) {
            this.activity.audioService.seekTo(progress);
         }

         Audio38738.callSetCurrentTime(this.activity, Audio38738.formatTime(progress));
      }

   }

   /**
    * The start and end of a touch need no handling, because each progress step is already acted on
    * in onProgressChanged.
    */
   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {}

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {}
}
