/*
 * Callback through which a cache reports each entry's new status, by key.
 */
package com.bellatro.workout_music;

/**
 * Told by the cache index when an entry's status changes.
 */
public interface CacheListener {
  void onStatusChanged(String key, CacheState status);
}
