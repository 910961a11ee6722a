/*
 * When dialog 3 is cancelled, cancels the running track-info task with interruption allowed, calls
 * Audio38736's finish and clear helpers, and removes dialog 3; with no task it does nothing.
 */
package com.bellatro.workout_music;

import android.content.DialogInterface;

final class CancelLoadingListener implements DialogInterface.OnCancelListener {

   final Audio38736 activity;


   CancelLoadingListener(Audio38736 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if(this.activity.trackInfoTask != null) {
         this.activity.trackInfoTask.cancel(true);
         Audio38736.finishTrackInfoLoading(this.activity);
         Audio38736.clearTrackInfoTask(this.activity);
         this.activity.removeDialog(3);
      }

   }
}
