/*
 * Loading, expanding and saving each have running, done and error values; only saving has no
 * cancelled value.
 */
package com.bellatro.workout_music;

/** A playlist manager's status; persisted by name. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
