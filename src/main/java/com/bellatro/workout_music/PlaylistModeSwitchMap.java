/*
 * Lookup tables that turn enum ordinals into small case numbers, for switches over PlaylistMode,
 * PlaylistStatus, PlayerState and RepeatMode. Each array is sized from its enum's values(), so
 * every ordinal is in range. Listed constants get 1, 2, 3 and so on in listing order, and any
 * others stay 0. Each assignment has its own try that swallows NoSuchFieldError, so a constant
 * missing at run time leaves only its own slot at 0.
 */
package com.bellatro.workout_music;

final class PlaylistModeSwitchMap
{
    /**
     * Example: if SHUFFLE has ordinal 0, PLAYLIST_MODE_MAP[0] holds 2 and a switch on it takes
     * case 2. Any ordinal not set here reads 0, which matches no listed case.
     */
    static final int[] PLAYLIST_MODE_MAP = new int[PlaylistMode.values().length];
    static final int[] PLAYLIST_STATUS_MAP;
    static final int[] PLAYER_STATE_MAP;
    static final int[] REPEAT_MODE_MAP;

    static {
        try {
            PLAYLIST_MODE_MAP[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try {
            PLAYLIST_MODE_MAP[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
        PLAYLIST_STATUS_MAP = new int[PlaylistStatus.values().length];
        try {
            PLAYLIST_STATUS_MAP[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try {
            PLAYLIST_STATUS_MAP[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
        try {
            PLAYLIST_STATUS_MAP[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) {}
        PLAYER_STATE_MAP = new int[PlayerState.values().length];
        try {
            PLAYER_STATE_MAP[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try {
            PLAYER_STATE_MAP[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
        try {
            PLAYER_STATE_MAP[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) {}
        try {
            PLAYER_STATE_MAP[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex) {}
        REPEAT_MODE_MAP = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE_MAP[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try {
            REPEAT_MODE_MAP[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
        try {
            REPEAT_MODE_MAP[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) {}
    }
}
