/*
 * Clears Audio38738's showingTrackInfo flag when the attached dialog is cancelled, for example by
 * the back key.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

final class LoadingCancelListener implements DialogInterface.OnCancelListener {

   final Audio38738 activity;


   LoadingCancelListener(Audio38738 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.activity.showingTrackInfo = false;
   }
}
