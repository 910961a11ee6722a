/*
 * Mutable record the cache index keeps per track, with package-visible fields that CacheStore
 * setters change. empty returns a fresh instance in state NONE with an empty path.
 */
package com.bellatro.workout_music;

/**
 * One entry of the cache index. completed is set once the file is downloaded, and progress holds
 * the play position.
 */
public class CacheItem {
  CacheState state = CacheState.NONE;
  int progress;
  String path = "";
  boolean completed;

  static CacheItem empty() {
    return new CacheItem();
  }

  public boolean isCached() {
    return completed;
  }

  public CacheState getState() {
    return state;
  }
}
