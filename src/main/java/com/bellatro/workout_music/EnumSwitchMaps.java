/*
 * Lookup tables, filled once in the static initializer, for PlaylistMode, PlaylistStatus,
 * PlayerState and RepeatMode. A switch over table[value.ordinal()] then branches on fixed case
 * numbers, and 0 falls to the default branch.
 */
package com.bellatro.workout_music;

/**
 * Each table maps an enum ordinal to a 1-based case number; an entry of 0 matches no case.
 */
final class EnumSwitchMaps {

   /**
    * Sized from values() at class load, so constants not listed below map to 0.
    */
   static final int[] PLAYLIST_MODE_MAP = new int[PlaylistMode.values().length];
   /**
    * The three tables below are assigned in the static block, each sized from its enum's values()
    * just before it is filled.
    */
   static final int[] PLAYLIST_STATUS_MAP;
   static final int[] PLAYER_STATE_MAP;
   static final int[] REPEAT_MODE_MAP;


   static {
      // NoSuchFieldError means the named constant is absent at run time. Its entry then stays 0
      // instead of failing class initialization.
      try {
         // SEQUENTIAL maps to case 1 and SHUFFLE to case 2, whatever their ordinals are.
         PLAYLIST_MODE_MAP[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         PLAYLIST_MODE_MAP[PlaylistMode.SHUFFLE.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      // Tables are indexed by ordinal, so reordering the enum's constants keeps every mapping
      // correct.
      PLAYLIST_STATUS_MAP = new int[PlaylistStatus.values().length];

      try {
         // Only the three error statuses get case numbers; every other PlaylistStatus stays 0 and
         // reaches the default branch.
         PLAYLIST_STATUS_MAP[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         PLAYLIST_STATUS_MAP[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         PLAYLIST_STATUS_MAP[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

      PLAYER_STATE_MAP = new int[PlayerState.values().length];

      try {
         // With PlayerState as declared, ordinals 0 to 3 map to cases 1 to 4.
         PLAYER_STATE_MAP[PlayerState.Preparing.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         PLAYER_STATE_MAP[PlayerState.Stopped.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         PLAYER_STATE_MAP[PlayerState.Playing.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         PLAYER_STATE_MAP[PlayerState.Paused.ordinal()] = 4;
      } catch (NoSuchFieldError ignored) {
      }

      REPEAT_MODE_MAP = new int[RepeatMode.values().length];

      try {
         // RepeatMode's three constants map to cases 1 to 3. A constant added to the enum later
         // would read 0.
         REPEAT_MODE_MAP[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         REPEAT_MODE_MAP[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         REPEAT_MODE_MAP[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

   }
}
