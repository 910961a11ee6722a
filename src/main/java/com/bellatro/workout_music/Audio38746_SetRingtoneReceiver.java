/*
 * Receives ringtone-service broadcasts for an Audio38746 and compares the action with the
 * ringtone-set and error actions; both branches leave the activity untouched.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38746_SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio38746 activity;
	
	public Audio38746_SetRingtoneReceiver(Audio38746 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.bellatro.workout_music.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.bellatro.workout_music.SetRingtoneService.ERROR".equals(action)) {
		}
	}
	
}
