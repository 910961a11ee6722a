/*
 * Clears Audio38736's showingTrackInfo flag when the attached dialog is cancelled.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

   final Audio38736 activity;


   TrackInfoCancelListener(Audio38736 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.activity.showingTrackInfo = false;
   }
}
