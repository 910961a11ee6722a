/*
 * Adapts the cache's callback to the service: each status change, with its key, is passed
 * unchanged to broadcastStatusChange.
 */
package com.bellatro.workout_music;

/**
 * Broadcasts the status changes of the service's cache.
 */
final class ServiceCacheListener implements CacheListener {
  final AudioCacheService service;

  ServiceCacheListener(AudioCacheService service) {
    this.service = service;
  }

  @Override
  public void onStatusChanged(String key, CacheState status) {
    service.broadcastStatusChange(key, status);
  }
}
