/*
 * Reads the player type, stored by name, from the default shared preferences.
 */
package com.bellatro.workout_music;

import android.content.Context;
import android.preference.PreferenceManager;

/** The saved playback preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The saved player type; STREAM when none is saved. */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
