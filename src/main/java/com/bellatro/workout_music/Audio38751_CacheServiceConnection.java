/*
 * Connects Audio38751 to AudioCacheService and starts loading the cache index as soon as the
 * binding arrives. hasPendingCache stays true until other code clears it or the service
 * disconnects.
 */
package com.bellatro.workout_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio38751_CacheServiceConnection implements ServiceConnection {
    final Audio38751 audio;

    Audio38751_CacheServiceConnection(Audio38751 audio) {
        this.audio = audio;
    }

    /**
     * Marks a cache load as pending and asks the service to load "Audio38751_cache.dat".
     */
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Requires a ServiceBinder wrapping an AudioCacheService; any other binder throws
        // ClassCastException.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.hasPendingCache = true;
        audio.audioCacheService.requestLoad("Audio38751_cache.dat");
    }

    /**
     * A disconnect drops the pending flag and clears the cache state.
     */
    public final void onServiceDisconnected(ComponentName name) {
        audio.hasPendingCache = false;
        audio.playlistLoader = null;
    }
}
