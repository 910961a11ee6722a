/*
 * Fixed switches for the cache code. Each method returns a constant, and the private constructor
 * means the class is never instantiated.
 */
package com.bellatro.workout_music;

/**
 * Settings the cache code reads.
 */
final class AppSettings {
  private AppSettings() {
  }

  /** Audio files are cached in the app's internal cache folder, which is always there. */
  static boolean isStorageAvailable() {
    return true;
  }

  /** On, a cached mark is kept while its file is found; off, a refresh clears every mark. */
  static boolean isCacheCheckEnabled() {
    return true;
  }

  /** On, a refresh restarts queued downloads; off, nothing is downloaded unasked. */
  static boolean isAutoCacheEnabled() {
    return false;
  }
}
