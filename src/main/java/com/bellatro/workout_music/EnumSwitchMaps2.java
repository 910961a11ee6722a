package com.bellatro.workout_music;

/**
 * Each table maps an enum ordinal to a 1-based case number; an entry of 0 matches no case.
 */
final class EnumSwitchMaps2 {

   /**
    * Sized from values() at class load, so constants not listed below map to 0.
    */
   static final int[] $SwitchMap$com$bellatro$workout_music$PlayOrder = new int[PlaylistMode.values().length];
   static final int[] $SwitchMap$com$bellatro$workout_music$PlaylistError;
   static final int[] $SwitchMap$com$bellatro$workout_music$PlayerState;
   static final int[] $SwitchMap$com$bellatro$workout_music$RepeatMode;


   static {
      // NoSuchFieldError means the named constant is absent at run time. Its entry then stays 0
      // instead of failing class initialization.
      try {
         $SwitchMap$com$bellatro$workout_music$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$bellatro$workout_music$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      // Tables are indexed by ordinal, so reordering the enum's constants keeps every mapping
      // correct.
      $SwitchMap$com$bellatro$workout_music$PlaylistError = new int[PlaylistStatus.values().length];

      try {
         $SwitchMap$com$bellatro$workout_music$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$bellatro$workout_music$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$bellatro$workout_music$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      $SwitchMap$com$bellatro$workout_music$PlayerState = new int[PlayerState.values().length];

      try {
         $SwitchMap$com$bellatro$workout_music$PlayerState[PlayerState.Preparing.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$bellatro$workout_music$PlayerState[PlayerState.Stopped.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$bellatro$workout_music$PlayerState[PlayerState.Playing.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$bellatro$workout_music$PlayerState[PlayerState.Paused.ordinal()] = 4;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      $SwitchMap$com$bellatro$workout_music$RepeatMode = new int[RepeatMode.values().length];

      try {
         $SwitchMap$com$bellatro$workout_music$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$bellatro$workout_music$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$bellatro$workout_music$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

   }
}
