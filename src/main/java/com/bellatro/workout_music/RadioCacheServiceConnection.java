/*
 * Connects the radio screen to the audio cache service. On connect it stores the service, sets
 * playerReady and asks the service to load a fixed cache file. On disconnect it clears playerReady
 * and playlistTask and leaves audioCacheService set.
 */
package com.bellatro.workout_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioCacheServiceConnection implements ServiceConnection {
    final Audio38749 activity;

    RadioCacheServiceConnection(Audio38749 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or the casts
        // throw ClassCastException.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.playerReady = true;
        activity.audioCacheService.requestLoad("Audio38749_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // The flag is cleared before the cache store is dropped.
        activity.playerReady = false;
        activity.playlistTask = null;
    }
}
