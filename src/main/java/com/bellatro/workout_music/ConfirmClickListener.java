/*
 * Clears Audio38738's showingTrackInfo flag when any button of the attached dialog is clicked,
 * whichever button it was.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {

   final Audio38738 activity;


   ConfirmClickListener(Audio38738 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.showingTrackInfo = false;
   }
}
