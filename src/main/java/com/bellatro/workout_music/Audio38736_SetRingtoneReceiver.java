/*
 * Receives ringtone-service broadcasts for an Audio38736 and compares the action with the
 * ringtone-set and error actions; neither comparison changes the activity or its state.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38736_SetRingtoneReceiver extends BroadcastReceiver {
		final Audio38736 activity;
		
		public Audio38736_SetRingtoneReceiver(Audio38736 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.bellatro.workout_music.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bellatro.workout_music.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
