/*
 * Maps enum ordinals to fixed case numbers, one array per enum, so a switch can branch on numbers
 * that stay the same when constants are reordered or added. Each array is sized from values(), so
 * constants with no case keep the default 0. Each store catches NoSuchFieldError, so a constant
 * missing at run time leaves its slot at 0 instead of breaking class initialization.
 */
package com.bellatro.workout_music;

// Ordinal lookup tables for switches over enums
final class SwitchMapHolder {
    /**
     * Example: SHUFFLE_MODE_MAP[PlaylistMode.SHUFFLE.ordinal()] is 2, so a switch over this array
     * takes case 2 for shuffle, whatever SHUFFLE's ordinal is.
     */
    static final int[] SHUFFLE_MODE_MAP = new int[PlaylistMode.values().length];
    static final int[] PLAYLIST_ERROR_MAP;
    static final int[] PLAYER_STATE_MAP;
    static final int[] REPEAT_MODE_MAP;

    static {
        try {
            SHUFFLE_MODE_MAP[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            SHUFFLE_MODE_MAP[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // The other arrays are final fields assigned in the static block, each allocated just
        // before it is filled.
        PLAYLIST_ERROR_MAP = new int[PlaylistStatus.values().length];
        try {
            PLAYLIST_ERROR_MAP[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYLIST_ERROR_MAP[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYLIST_ERROR_MAP[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Case numbers 1 to 4 follow the order of the stores, not the constants' ordinals.
        PLAYER_STATE_MAP = new int[PlayerState.values().length];
        try {
            PLAYER_STATE_MAP[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYER_STATE_MAP[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYER_STATE_MAP[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYER_STATE_MAP[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        REPEAT_MODE_MAP = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE_MAP[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            REPEAT_MODE_MAP[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            REPEAT_MODE_MAP[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
