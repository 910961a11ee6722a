/*
 * Receives ringtone-setting broadcasts for Audio38751; both the set and error actions are matched,
 * but neither changes the activity, and other actions are ignored.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38751_SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * Kept from the constructor but never read by onReceive.
     */
    final Audio38751 activity;

    public Audio38751_SetRingtoneReceiver(Audio38751 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.bellatro.workout_music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing is shown when the ringtone was set
        } else if ("com.bellatro.workout_music.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not shown
        }
    }
}
