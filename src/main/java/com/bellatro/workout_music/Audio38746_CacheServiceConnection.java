/*
 * Connects an Audio38746 to the cache service. On connect it stores the service, sets isActive and
 * requests the load of this activity's cache file. On disconnect it clears isActive and sets
 * playlistLoader to null.
 */
package com.bellatro.workout_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio38746_CacheServiceConnection implements ServiceConnection {
    /**
     * The activity whose cache fields this connection sets; it is fixed at construction.
     */
    final Audio38746 activity;

    Audio38746_CacheServiceConnection(Audio38746 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The flag is raised before the load request, so it already reads true while loading
        // starts.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.isActive = true;
        // Each activity loads its own cache file name.
        activity.audioCacheService.requestLoad("Audio38746_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // The flag is cleared before the cache store is dropped.
        activity.isActive = false;
        activity.playlistLoader = null;
    }
}
