/*
 * Interface to the cache index, with every method keyed by a track uri. The setters change an
 * entry's progress, status, path or completion, and setListener installs the one callback for
 * status changes. The path getters give an entry's final and temporary file locations.
 */
package com.bellatro.workout_music;

/**
 * Per-track cache index keyed by the track URI: download state, play position and the cached file.
 */
public interface CacheStore {
  CacheItem getItem(String key);

  String getCacheDirectory();

  void setListener(CacheListener listener);

  void setProgress(String key, int progress);

  void setProgressStatus(String key, int progress, CacheState status);

  void setStatus(String key, CacheState status);

  void setPath(String key, String path);

  void setCompleted(String key, boolean completed);

  boolean contains(String key);

  boolean isCached(String key);

  CacheState getStatus(String key);

  String getFilePath(String key);

  String getFileName(String key);

  String getTempPath(String key);
}
