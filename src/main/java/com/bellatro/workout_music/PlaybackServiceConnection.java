/*
 * Links Audio38738 to the audio service once binding completes. On connect it stores the service,
 * marks it connected, updates the seek bar and starts blinking if playback is paused. It then
 * reconciles the activity's playlist with the service's and refreshes the indicators.
 */
package com.bellatro.workout_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {

   final Audio38738 activity;


   PlaybackServiceConnection(Audio38738 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder must be a ServiceBinder, or this cast throws ClassCastException.
      this.activity.audioService = (AudioService)((ServiceBinder)service).getService();
      this.activity.serviceConnected = true;
      this.activity.updateSeekBar();
      if(this.activity.audioService.getState() == PlayerState.Paused) {
         Audio38738.startBlinking(this.activity);
      }

      if(this.activity.playlist != null && this.activity.audioService != null) {
         Playlist currentSList = this.activity.audioService.getPlaylist();
         // If the service has no playlist or an empty one, it is given the activity's playlist.
         if(currentSList != null && currentSList.size() != 0) {
            // For the same playlist, the activity and its adapter switch to the service's instance
            // so that all three share one object. A different non-empty playlist in the service is
            // left untouched.
            if(this.activity.playlist.isSamePlaylist(currentSList)) {
               this.activity.playlist = currentSList;
               this.activity.audioService.refresh();
               PlaylistAdapter listAdapter = (PlaylistAdapter)this.activity.getListAdapter();
               if(listAdapter != null) {
                  listAdapter.setPlaylist(currentSList);
               }
            }
         } else {
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.refresh();
         }

      }

      Audio38738.updateIndicators(this.activity);
   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; the audioService reference is kept.
      this.activity.serviceConnected = false;
   }
}
