/*
 * Binds an Audio38738 to the cache service. On connect it stores the service, marks it bound and
 * asks it to load the activity's cache file. On disconnect it clears the flag and hands the loss
 * to the activity.
 */
package com.bellatro.workout_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio38738_CacheServiceConnection implements ServiceConnection {

   final Audio38738 activity;


   Audio38738_CacheServiceConnection(Audio38738 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder must be a ServiceBinder. cacheServiceBound follows this cache service connection.
      this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
      this.activity.cacheServiceBound = true;
      // The saved list is requested as soon as binding completes.
      this.activity.audioCacheService.requestLoad("Audio38738_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      this.activity.cacheServiceBound = false;
      // The flag is cleared first, so code run from handleCacheServiceLost already sees the
      // service as unbound.
      Audio38738.handleCacheServiceLost(this.activity);
   }
}
