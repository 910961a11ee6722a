/*
 * Relays each status change from the cache index to the receiver's service, which broadcasts it.
 * It holds the receiver and reaches the service through it on every call.
 */
package com.bellatro.workout_music;

/**
 * Broadcasts the status changes of a cache the loader receiver installed.
 */
final class LoaderCacheListener implements CacheListener {
  final AudioCacheService.AudioCacheLoaderReceiver receiver;

  LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void onStatusChanged(String key, CacheState status) {
    receiver.service.broadcastStatusChange(key, status);
  }
}
