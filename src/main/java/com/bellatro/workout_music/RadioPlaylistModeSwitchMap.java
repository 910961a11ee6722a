package com.bellatro.workout_music;

/**
 * Maps enum ordinals to case numbers starting at 1. A slot left at 0 has no mapped case.
 */
final class RadioPlaylistModeSwitchMap
{
    /**
     * Each array is sized from values(), so a newly added constant gets a slot that stays 0.
     */
    static final int[] $SwitchMap$com$bellatro$workout_music$PlayOrder = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$bellatro$workout_music$PlaylistError;
    static final int[] $SwitchMap$com$bellatro$workout_music$PlayerState;
    static final int[] $SwitchMap$com$bellatro$workout_music$RepeatMode;

    static {
        // Catching NoSuchFieldError means a missing constant only skips its own entry instead of
        // failing class initialisation.
        try {
            $SwitchMap$com$bellatro$workout_music$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$bellatro$workout_music$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
        // The remaining arrays are allocated here, each before it is filled.
        $SwitchMap$com$bellatro$workout_music$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$bellatro$workout_music$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$bellatro$workout_music$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$bellatro$workout_music$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) {}
        $SwitchMap$com$bellatro$workout_music$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$bellatro$workout_music$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$bellatro$workout_music$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$bellatro$workout_music$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$bellatro$workout_music$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex) {}
        $SwitchMap$com$bellatro$workout_music$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$bellatro$workout_music$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$bellatro$workout_music$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$bellatro$workout_music$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) {}
    }
}
