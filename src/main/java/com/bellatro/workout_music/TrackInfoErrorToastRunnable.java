package com.bellatro.workout_music;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class TrackInfoErrorToastRunnable implements Runnable {

   final Audio38738 activity;


   TrackInfoErrorToastRunnable(Audio38738 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
