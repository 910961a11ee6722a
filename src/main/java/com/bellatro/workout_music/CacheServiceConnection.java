/*
 * Connects the activity to its cache service, marks it bound, and asks it at once to load the
 * named cache file. When the connection drops, it clears the bound flag before letting the
 * activity handle the loss.
 */
package com.bellatro.workout_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
   final Audio38736 audio;

   CacheServiceConnection(Audio38736 audioActivity) {
      this.audio = audioActivity;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder service) {
      this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
      this.audio.cacheServiceBound = true;
      this.audio.audioCacheService.requestLoad("Audio38736_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      audio.cacheServiceBound = false;
      Audio38736.handleCacheServiceLost(audio);
   }
}
