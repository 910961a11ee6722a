/*
 * Clears Audio38736's showingTrackInfo flag when any button of the attached dialog is clicked,
 * whichever button it was.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

final class ConfirmDismissListener implements DialogInterface.OnClickListener {

   final Audio38736 activity;


   ConfirmDismissListener(Audio38736 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.showingTrackInfo = false;
   }
}
